/*
 * Inflates each layout through its generated binding class inside a Robolectric activity, then
 * checks the navigation graph that activity_main hosts and one theme colour. Layout failures are
 * gathered into one list, so a single run reports every broken layout instead of stopping at the
 * first.
 */
package com.zenvifen.vpn

import android.util.TypedValue
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Every layout inflates through its binding under the app theme, and activity_main loads the navigation graph. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyBindingInflatesAndTheGraphLoads() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before create(), so layouts inflate with the app's theme attributes.
        controller.get().setTheme(R.style.Theme_AmneziaWG)
        val activity = controller.create().get()

        // One binding class per layout: activity_main -> databinding.ActivityMainBinding.
        val failures = R.layout::class.java.fields.mapNotNull { field ->
            val name = field.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
            // Reflection wraps a failing inflate in an exception whose cause is the real error, so
            // the message uses the cause. A layout with no binding class fails in forName and is
            // listed too.
            runCatching {
                Class.forName("com.zenvifen.vpn.databinding.${name}Binding")
                    .getMethod("inflate", LayoutInflater::class.java)
                    .invoke(null, activity.layoutInflater)
            }.exceptionOrNull()?.let { "${field.name}: ${it.cause ?: it}" }
        }
        // Comparing against an empty list puts every failing layout into the assertion message.
        assertEquals(emptyList<String>(), failures)

        // ActivityMainBinding's NavHostFragment set the graph from XML.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val graph = host.navController.graph
        assertEquals(R.id.navigation_login, graph.startDestinationId)
        for (id in listOf(R.id.navigation_qr_login, R.id.navigation_home, R.id.navigation_support, R.id.navigation_settings,
                R.id.navigation_dns, R.id.navigation_app_selection, R.id.navigation_diagnostics)) {
            assertNotNull(graph.findNode(id))
        }

        // The theme resolves the app palette.
        val value = TypedValue()
        // With resolveRefs set to true, value.data holds the colour itself rather than a reference
        // to it.
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true)
        assertEquals(ContextCompat.getColor(activity, R.color.color_primary), value.data)
    }
}
