package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import com.example.data.local.KdsDatabase
import com.example.data.local.KdsTerminalConfigStore
import com.example.data.repository.KdsRepository
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.KdsViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content draws behind the system bars.
        enableEdgeToEdge()

        // Built once per onCreate, outside composition, so recompositions reuse these instances.
        val kdsDao = KdsDatabase.getInstance(applicationContext).kdsDao()
        val configStore = KdsTerminalConfigStore(applicationContext)

        setContent {
            // remember keeps one view model across recompositions only; recreating the activity,
            // such as on rotation, builds a new one.
            val viewModel = remember {
                // The remaining repository dependencies keep their defaults
                val repo = KdsRepository(
                    dao = kdsDao,
                    configStore = configStore
                )
                KdsViewModel(repository = repo)
            }

            MyApplicationTheme {
                KdsApp(viewModel = viewModel)
            }
        }
    }
}
