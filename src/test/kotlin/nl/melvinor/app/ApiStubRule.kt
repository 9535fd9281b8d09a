package nl.melvinor.app

import nl.melvinor.stub.ApiStub
import org.junit.rules.ExternalResource

/**
 * Starts the API stand-in on a free port for one test and points ApiClient at it. Declare it with
 * `@get:Rule(order = 0)` so it runs before the activity of a compose rule starts.
 */
class ApiStubRule : ExternalResource() {
    lateinit var stub: ApiStub

    override fun before() {
        stub = ApiStub.start(0)
        System.setProperty("melvinor.api.base", stub.baseUrl())
    }

    override fun after() = stub.stop()
}
