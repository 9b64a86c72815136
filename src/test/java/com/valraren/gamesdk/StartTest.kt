package com.valraren.gamesdk

import android.widget.Button
import android.widget.EditText
import com.valraren.splay.R
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : SdkTestBase() {
    @Test
    fun unknownDeviceOpensTheLoginScreen() {
        val authen = openLoginScreen()
        assertNotNull(authen.findViewById<EditText>(R.id.edt_username))
        assertNotNull(authen.findViewById<EditText>(R.id.edt_password))
        assertNotNull(authen.findViewById<Button>(R.id.btn_login))
    }
}
