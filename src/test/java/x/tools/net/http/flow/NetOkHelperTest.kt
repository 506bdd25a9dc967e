package x.tools.net.http.flow

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import x.tools.net.bean.NetApiResponse
import x.tools.net.http.NetResultBuilder

class NetOkHelperTest {
    private val helper = NetOkHelper.instance
    private val calls = mutableListOf<String>()

    private fun <T> record(): NetResultBuilder<T>.() -> Unit = {
        onStart = { calls += "start" }
        onSuccessData = { calls += "data:$it" }
        onFailed = { code, msg, data -> calls += "failed:$code:$msg:$data" }
        onSuccess = { calls += "success:${it.code}" }
        onThrowable = { calls += "throwable:${it.message}" }
        onComplete = { calls += "complete" }
    }

    private fun <T> callsOf(block: suspend () -> NetApiResponse<T>): List<String> = runBlocking {
        calls.clear()
        helper.requestNet(block, record())
        calls.toList()
    }

    @Test
    fun requestNetReportsEachOutcomeInOrder() {
        assertEquals(listOf("start", "data:a", "success:200", "complete"), callsOf { NetApiResponse("200", "ok", "a") })
        assertEquals(
            listOf("start", "failed:401:denied:b", "success:401", "complete"),
            callsOf { NetApiResponse("401", "denied", "b") }
        )
        assertEquals(listOf("start", "throwable:down", "complete"), callsOf<String> { error("down") })
    }

    @Test
    fun requestNetOtherGivesTheValueOrTheThrow() = runBlocking {
        helper.requestNetOther({ 5 }, record())
        helper.requestNetOther<Int>({ error("down") }, record())
        assertEquals(listOf("start", "data:5", "complete", "start", "throwable:down", "complete"), calls)
    }

    @Test
    fun withoutListenerTheResultOrNullIsReturned() = runBlocking {
        val response = NetApiResponse("401", "denied", "a")
        assertSame(response, helper.requestNet { response })
        assertNull(helper.requestNet<String> { error("down") })
        assertEquals(5, helper.requestNetOther { 5 })
        assertNull(helper.requestNetOther<Int> { error("down") })
    }
}
