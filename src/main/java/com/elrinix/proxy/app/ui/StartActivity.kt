/*
 * Splash screen that opens MainActivity when the SDK start reports both ready and finish, or when
 * the progress animation reaches 100, whichever comes first. startUiEvent syncs the stored locale,
 * records country and timezone from the local IP lookup, starts the SDK and swallows the back
 * button. The animator restarts on each resume and is cancelled on pause and destroy, while
 * bIntent lets navigation happen at most once.
 */
package com.elrinix.proxy.app.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import com.elrinix.linkapi.api.GoxApiBaseActivity
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiIpManager
import com.elrinix.linkapi.api.GoxApiLanguage
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.proxy.app.databinding.ActivityStartBinding
import java.util.concurrent.atomic.AtomicBoolean

class StartActivity: GoxApiBaseActivity() {

    private var bFinishInit = false
    private var bReadyInit = false

    private val bIntent= AtomicBoolean(false)
    private var valueAnimator: ValueAnimator? = null
    private lateinit var binding: ActivityStartBinding

    override fun bindNativeContainerView(): FrameLayout? {
        return null
    }

    override fun bindUiView(): View {
        binding=ActivityStartBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun startUiView() {
        setBReqUserInfo(false)
    }

    override fun startUiEvent() {
        GoxApiLanguage.syncStoredLocale(this)
        GoxApiIpManager.getInstance().getLocalIp {
            // The lookup result may be null; country and timezone are then passed as null.
            GoxApiLanguage.rememberCountry(this,it?.country,it?.timezone)
        }
        GoxApiSdk.getInstance().start(this,
            object : GoxApiConfig.OnSSInitListener{
                override fun ready() {
                    bReadyInit=true
                    tryIntent()
                }

                override fun finish() {
                    bFinishInit=true
                    tryIntent()
                }

            })
        // 启动页屏蔽返回键
        onBackPressedDispatcher.addCallback(this,object : OnBackPressedCallback(true){
            // Empty handler, so back presses are consumed and do nothing on this screen.
            override fun handleOnBackPressed() {

            }

        })
    }

    private fun initValueAnimator() {
        binding.progressBar.visibility= View.VISIBLE
        // onPause nulls the animator, so a resume normally builds a fresh 0 to 100 run over 3000
        // ms; an animator still held is reversed and then started again.
        valueAnimator?.apply {
            reverse()
        }?:ValueAnimator.ofInt(0,100).apply {
            valueAnimator=this
            duration=3000
            addUpdateListener {
                val value =it.animatedValue as Int
                binding.progressBar.progress= value
                // Reaching 100 navigates even if the SDK has not yet reported both callbacks.
                if(value==100){
                    intentToMain()
                }
            }
        }
        valueAnimator?.start()
    }

    private fun tryIntent(){
        if (bReadyInit && bFinishInit) {
            try {
                // The bar is shown full before leaving for the main screen.
                binding.progressBar.progress=100
                intentToMain()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
    private fun intentToMain(){
        try {
            // Only the first caller gets through, whether it is the animator or the SDK callbacks.
            if(bIntent.getAndSet(true)){
                return
            }
            // Stopping the animator first keeps its update listener from firing again after
            // navigation.
            cancelValueAnimator()
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
    override fun onPause() {
        super.onPause()
        cancelValueAnimator()
    }

    override fun onResume() {
        super.onResume()
        initValueAnimator()
    }

    private fun cancelValueAnimator(){
        try {
            valueAnimator?.cancel()
            // Cleared so the next onResume creates a new animator instead of reversing this one.
            valueAnimator=null
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }
    override fun onDestroy() {
        super.onDestroy()
        cancelValueAnimator()
    }

}
