/*
 * Base activity that wraps each screen's layout in a shared frame holding a MaterialToolbar and a
 * content container, drawn edge to edge. Calling setContentView with a resource id or a view
 * installs that frame, puts the subclass view into layoutContainer, then runs initToolbar to set
 * bar icon colours, install the insets listener and show the back button. Only then is toolbar
 * initialised, so the title, menu and back-button helpers must run after setContentView with a
 * non-null view.
 */
package com.elrinix.proxy.app.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.annotation.DrawableRes
import androidx.annotation.MenuRes
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.appbar.MaterialToolbar
import com.elrinix.linkapi.api.GoxApiBaseActivity
import com.elrinix.proxy.app.R

abstract class PageBar:GoxApiBaseActivity() {
    private lateinit var contentView: FrameLayout
    lateinit var toolbar: MaterialToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars get the dark style with scrim 0, which is fully transparent; initToolbar later
        // sets dark icons through the insets controller, so the final icon colour comes from
        // there.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0),
            navigationBarStyle = SystemBarStyle.dark(0),
        )
        super.onCreate(savedInstanceState)


    }

    override fun setContentView(layoutResID: Int) {
        // Inflated with a null parent, so the root's own layout params are dropped; bindAppBar
        // re-adds it at MATCH_PARENT both ways.
        val view: View? = View.inflate(this, layoutResID, null)
        setContentView(view)
    }

    fun toColor(colorRes: Int): Int {
        return ContextCompat.getColor(this, colorRes)
    }
    /**
     * 强制返回 String，永不空指针
     */
    fun toResString(@StringRes resId: Int): String {
        return resources.getString(resId)
    }

    /**
     * The frame layout is always installed; a null view leaves the container empty and toolbar
     * uninitialised, so later toolbar access throws.
     */
    override fun setContentView(view: View?) {
        super.setContentView(R.layout.activity_page_bar)
        if (view != null)
            bindAppBar(view)
    }

    private fun bindAppBar(view: View) {
        // The !! makes a missing toolbar or container id in the frame layout fail here with a
        // NullPointerException.
        toolbar = findViewById<MaterialToolbar>(R.id.toolbar)!!
        contentView = findViewById<FrameLayout>(R.id.layoutContainer)!!

        contentView.addView(view,
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)
        initToolbar()
    }

    open fun initToolbar() {
        // 设置沉浸式状态栏（让内容延伸到状态栏）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val decorView = window.decorView
        val wic = WindowInsetsControllerCompat(window, decorView)
        wic.isAppearanceLightStatusBars = true// 深色文字
        wic.isAppearanceLightNavigationBars =true // 深色导航栏图标
        // Passing false pads the root for both status and navigation bars instead of padding the
        // toolbar alone.
        refreshUpInsets(false)
        setBackVisible(true)
    }

    fun setPageTitle(@StringRes resId: Int){
        toolbar.setTitle(toResString(resId))
        // This reinstalls the root insets listener, replacing the previous one.
        refreshUpInsets(false)
    }


    /**
     * Each call replaces the root's insets listener. With bBottom true, the toolbar's top padding
     * becomes the status-bar or cutout inset plus the padding captured when this method ran, e.g.
     * 24 + 8 = 32 px, so repeated dispatches do not stack. With false, the root gets status-bar
     * top and system-bar bottom padding.
     */
    fun refreshUpInsets(bBottom:Boolean=true){
        val root = findViewById<CoordinatorLayout>(R.id.root)!!
        val oldPadding = toolbar.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            // 状态栏高度
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // 导航栏（底部）高度
            val navigationBar = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            if (bBottom) {
                val ip =
                    insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
                // 给 Toolbar 加顶部 padding，避免遮挡
                toolbar.setPadding(
                    toolbar.paddingLeft,
                    ip.top+oldPadding,
                    toolbar.paddingRight,
                    toolbar.paddingBottom
                )
            }else{
                // 全屏模式：给根布局加内边距避开系统栏
                v.setPadding(
                    v.paddingLeft,
                    statusBar,
                    v.paddingRight,
                    navigationBar
                )
            }


            // 返回 CONSUMED 表示已处理，不再下发！
            WindowInsetsCompat.CONSUMED
        }
    }


    fun setPageTitleStr(resStr: String){
        toolbar.setTitle(resStr)
    }


    fun setMenuRes(@MenuRes menuRes:Int){
        // Cleared first so a repeated call replaces the menu instead of appending items.
        toolbar.menu.clear()
        toolbar.inflateMenu(menuRes)
    }

    fun bindBackRes(@DrawableRes resId:Int,
                         click: View.OnClickListener?=null){
        toolbar.setNavigationIcon(resId)
        setBackVisible(true,click)
    }
    /**
     * 显隐返回键，并可选地重新绑定点击事件。
     *
     * 如果只想显隐返回键，传 true/false 即可；
     * 如果想同时绑定新的点击逻辑，在 click 中写 lambda 即可覆盖默认的 finish()。
     */
    fun setBackVisible(
        visible: Boolean,
        click: View.OnClickListener? = null
    ) {
        // 1. 显隐
        toolbar.navigationIcon?.setVisible(visible, false)

        // 2. 重新绑定点击事件
        toolbar.setNavigationOnClickListener {
            // Each call replaces the listener, so a later call without click restores finish().
            if (click == null) {
                // 默认行为：关闭当前页
                finish()
            } else {
                click.onClick(it)
            }
        }
    }

}
