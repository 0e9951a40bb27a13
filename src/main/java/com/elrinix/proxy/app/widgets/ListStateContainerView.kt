/*
 * Switches a FrameLayout between loading, content and empty children by toggling their visibility.
 * Loading and empty views may be inflated from XML attributes during construction. The content
 * view is whichever other child is added first, caught by overriding every addView and
 * addViewInLayout entry point. setViewForState swaps views at runtime, and assigning viewState
 * hides all but the chosen child. A content view must exist by the time the container is attached
 * to a window.
 */
package com.elrinix.proxy.app.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elrinix.proxy.app.R

class ListStateContainerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {


    private val viewContext: Context = context
    private var mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mContentView: View? = null
    private var mLoadingView: View? = null
    private var mEmptyView: View? = null
    /**
     * Declared above init, so this default is in place before processAttributes may override it
     * from sv_viewState.
     */
    private var mViewState: ViewState = ViewState.CONTENT

    /**
     * Runs before the layout inflater adds any XML children, so the loading and empty views become
     * the first children.
     */
    init {
        processAttributes(context, attrs, defStyleAttr)
    }

    private fun processAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.ListStateContainerView, defStyleAttr, 0
        )
        // The default (a small state constant) means the attribute is unset; only a real resource
        // id inflates a view.
        val loadingView = a.getResourceId(R.styleable.ListStateContainerView_sv_loadingView, LOADING_VIEW)
        if (loadingView > LOADING_VIEW) {
            // mLoadingView is assigned before addView, so isValidContentView rejects it and it is
            // never taken as the content view.
            mLoadingView = mInflater.inflate(loadingView, this, false)
            mLoadingView?.let {
                addView(it, it.layoutParams)
            }
        }

        val emptyView = a.getResourceId(R.styleable.ListStateContainerView_sv_emptyView, EMPTY_VIEW)
        if (emptyView > EMPTY_VIEW) {
            mEmptyView = mInflater.inflate(emptyView, this, false)
            mEmptyView?.let {
                addView(it, it.layoutParams)
            }
        }

        // Attribute values 0, 1 and 2 map to content, loading and empty. An unset attribute
        // returns UNKNOWN_VIEW, which matches no branch and keeps CONTENT.
        when (a.getInt(R.styleable.ListStateContainerView_sv_viewState, UNKNOWN_VIEW)) {
            LOADING_VIEW -> mViewState = ViewState.LOADING
            CONTENT_VIEW -> mViewState = ViewState.CONTENT
            EMPTY_VIEW -> mViewState = ViewState.EMPTY
        }
        a.recycle()
    }

    private fun stateWith(view: View, state: Boolean) {
        // GONE, not INVISIBLE, so hidden views take no space in the frame.
        view.visibility = if (state) VISIBLE else GONE
    }

    private fun setView() {
        mLoadingView?.let { stateWith(it, mViewState == ViewState.LOADING) }
        mContentView?.let { stateWith(it, mViewState == ViewState.CONTENT) }
        mEmptyView?.let { stateWith(it, mViewState == ViewState.EMPTY) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Throws IllegalArgumentException if no content child was added; state visibility is first
        // applied here.
        require(mContentView != null) { "Content view is not defined" }
        setView()
    }

    /**
     * True when the child is neither the loading nor the empty view and either no content is set
     * yet or the child is the current content. For example, once a RecyclerView is the content,
     * adding a TextView returns false: the TextView is still added but not tracked.
     */
    private fun isValidContentView(view: View) = !(mContentView != null && mContentView !== view
            || view === mLoadingView || view === mEmptyView)


    override fun addView(child: View) {
        if (isValidContentView(child)) mContentView = child
        super.addView(child)
    }

    override fun addView(child: View, index: Int) {
        if (isValidContentView(child)) mContentView = child
        super.addView(child, index)
    }

    override fun addView(
        child: View, index: Int, params: ViewGroup.LayoutParams
    ) {
        if (isValidContentView(child)) mContentView = child
        super.addView(child, index, params)
    }

    override fun addView(
        child: View, params: ViewGroup.LayoutParams
    ) {
        if (isValidContentView(child)) mContentView = child
        super.addView(child, params)
    }

    override fun addView(
        child: View, width: Int, height: Int
    ) {
        if (isValidContentView(child)) mContentView = child
        super.addView(child, width, height)
    }

    override fun addViewInLayout(
        child: View, index: Int, params: ViewGroup.LayoutParams
    ): Boolean {
        if (isValidContentView(child)) mContentView = child
        return super.addViewInLayout(child, index, params)
    }

    override fun addViewInLayout(
        child: View, index: Int, params: ViewGroup.LayoutParams,
        preventRequestLayout: Boolean
    ): Boolean {
        if (isValidContentView(child)) mContentView = child
        return super.addViewInLayout(child, index, params, preventRequestLayout)
    }

    fun getView(viewState: ViewState): View? {
        return when (viewState) {
            ViewState.LOADING -> mLoadingView
            ViewState.EMPTY -> mEmptyView
            ViewState.CONTENT -> mContentView
        }
    }

    var viewState: ViewState
        get() = mViewState
        set(state) {
            // Setting the current state again does not reapply visibility.
            if (state == mViewState) {
                return
            }
            mViewState = state
            setView()
        }

    @JvmOverloads
    fun setViewForState(view: View, state: ViewState?, switchToState: Boolean = false) {
        when (state) {
            ViewState.LOADING -> {
                // The old view for this state is removed first. Setting the field before addView
                // keeps a new loading or empty view from being claimed as content, and for CONTENT
                // it makes isValidContentView accept the same view.
                mLoadingView?.let { removeView(it) }
                mLoadingView = view
                addView(view)
            }
            ViewState.EMPTY -> {
                mEmptyView?.let { removeView(it) }
                mEmptyView = view
                addView(view)
            }
            ViewState.CONTENT -> {
                mContentView?.let { removeView(it) }
                mContentView = view
                addView(view)
            }
            // A null state adds nothing.
            null -> {}
        }
        if (switchToState) {
            viewState = state!!
        }
    }

    @JvmOverloads
    fun setViewForState(layoutRes: Int, state: ViewState?, switchToState: Boolean = false) {
        // Inflated against this container but not attached, so it gets FrameLayout layout params
        // before being added.
        val view = mInflater.inflate(layoutRes, this, false)
        setViewForState(view, state, switchToState)
    }


    enum class ViewState {
        CONTENT, LOADING, EMPTY
    }

    companion object {
        /**
         * These values serve both as sv_viewState attribute codes and as defaults for the
         * resource-id lookups.
         */
        const val UNKNOWN_VIEW = -1
        const val LOADING_VIEW = 1
        const val CONTENT_VIEW = 0
        const val EMPTY_VIEW = 2
    }
}
