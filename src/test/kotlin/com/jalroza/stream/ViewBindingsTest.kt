/*
 * Checks the generated view bindings under Robolectric. One test finds every binding class on the
 * test classpath and inflates it through its static inflate by reflection. It then rebinds the
 * root with bind and compares each public field of both results. The other test gives
 * LogcatAdapter three log lines and reads them back from the laid-out rows.
 */
package com.jalroza.stream

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import com.jalroza.stream.databinding.ItemLogcatBinding
import com.jalroza.stream.databinding.LogcatBinding
import com.jalroza.stream.ui.ViewHolderState
import com.jalroza.stream.ui.settings.LogcatAdapter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    /**
     * The app theme is applied so that layouts using theme attributes can resolve them while
     * inflating.
     */
    private val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)
    private val inflater = LayoutInflater.from(context)

    /**
     * A binding's fields hold either views or nested bindings, and a nested binding is compared
     * through its root view.
     */
    private fun Any?.view() = if (this is ViewBinding) root else this as View

    @Test
    fun everyBindingInflatesAndBindsTheViewsOfItsLayout() {
        // File(URI) only accepts a file: URI, so this listing needs the binding classes to sit in
        // a directory on disk.
        val names = File(javaClass.getResource("/com/jalroza/stream/databinding")!!.toURI()).list()!!
            .filter { it.endsWith("Binding.class") && it != "ActivityMainBinding.class" }
        // Guards against the listing finding too few classes, which would let the loop pass with
        // almost nothing checked.
        assertTrue(names.size >= 52)
        for (name in names) {
            val cls = Class.forName("com.jalroza.stream.databinding." + name.removeSuffix(".class"))
            // A throwaway FrameLayout parent with attachToRoot false gives the root layout params
            // while leaving it detached.
            val inflated = cls.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java,
                Boolean::class.javaPrimitiveType).invoke(null, inflater, FrameLayout(context), false) as ViewBinding
            val bound = cls.getMethod("bind", View::class.java).invoke(null, inflated.root)
            for (field in cls.fields) {
                assertNotNull("$name ${field.name}", field.get(inflated))
                val view = field.get(inflated).view()
                // Walks up the parents from the field's view to prove that it lies inside the
                // inflated root.
                assertTrue("$name ${field.name}", generateSequence(view) { it.parent as? View }.any { it === inflated.root })
                // bind on the same root must resolve each field to the very same view instance.
                assertSame("$name ${field.name}", view, field.get(bound).view())
            }
        }
    }

    @Test
    fun logcatAdapterShowsLogLines() {
        val list = LogcatBinding.inflate(inflater).logcatRecyclerView
        val adapter = LogcatAdapter()
        list.adapter = adapter
        val lines = listOf("D/Player: start", "W/Net: slow reply", "E/App: crash")
        adapter.submitList(lines)
        // Measuring and laying out at 480 by 800 makes RecyclerView create and bind holders for
        // the visible rows; without it childCount stays zero.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // The order of the laid-out rows must match the order of the submitted list.
        assertEquals(lines, (0 until list.childCount).map {
            ((list.getChildViewHolder(list.getChildAt(it)) as ViewHolderState<*>).view as ItemLogcatBinding).logText.text.toString()
        })
    }
}
