package de.calsatra.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.car.server.ICarService
import android.content.ComponentName
import android.os.IBinder
import android.os.Looper
import de.calsatra.FmRadioAidlBackend
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowServiceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The head unit host's part under Robolectric: runs the main looper, reads and draws the screen. */
object Host {
    /**
     * The head unit as the app finds it: the car stand-in registered as "car", and the FM radio
     * service bound to [fm] or, without one, not installed (binding to it is refused), and the
     * station directory's stand-in serving.
     */
    fun boot(car: CarRadioStandIn? = CarRadioStandIn(), fm: IBinder? = null) = car.also {
        // Each start is a new process: no view model factory is left from an earlier application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        install(car)
        StationDirectory.start()
        val application = RuntimeEnvironment.getApplication()
        if (fm == null) {
            shadowOf(application).declareActionUnbindable(FmRadioAidlBackend.ACTION)
            // As on a device, unbinding a connection that never bound is refused.
            shadowOf(application).setUnbindServiceShouldThrowIllegalArgument(true)
        } else shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            FmRadioAidlBackend.intent(), ComponentName(FmRadioAidlBackend.PACKAGE, "FmRadioService"), fm,
        )
    }

    /** Registers [car] as the system service "car", or makes that service absent. */
    fun install(car: CarRadioStandIn?) {
        if (car != null) ShadowServiceManager.addBinderService("car", ICarService::class.java, car)
        ShadowServiceManager.setServiceAvailability("car", car != null)
    }

    /** The FM radio service's process ends: the system tells each bound client it is gone. */
    fun stopFm() {
        val instrumentation = shadowOf(RuntimeEnvironment.getApplication())
        instrumentation.boundServiceConnections.forEach { it.onServiceDisconnected(ComponentName(FmRadioAidlBackend.PACKAGE, "FmRadioService")) }
    }

    /** Lets the main looper run, in steps of real and looper time, until [done] holds; false on timeout. */
    fun runUntil(timeoutMillis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Every shown text of the tree, depth first. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter(String::isNotBlank)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
