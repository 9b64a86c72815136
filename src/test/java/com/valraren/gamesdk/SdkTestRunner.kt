/*
 * This Robolectric runner starts the shared stub server once per runner, sends one HTTPS request
 * so the JDK's TLS is set up, and keeps the stubserver package out of the sandbox's instrumenting
 * class loader.
 */
package com.valraren.gamesdk

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import stubserver.StubServer
import java.net.URL

/**
 * Runs the stand-in server outside Robolectric's sandbox: one copy of it for every test, started (with one
 * request, so that the JDK's TLS is set up) before Robolectric puts its own security provider first.
 */
class SdkTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StubServer.start()
        URL("https://api-main.example/").openStream().close()
    }

    /**
     * Because stubserver classes come from the parent loader, the StubServer that tests call
     * shares its static state with the running server.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubserver").build()
}
