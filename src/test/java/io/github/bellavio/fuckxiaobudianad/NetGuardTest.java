package io.github.bellavio.fuckxiaobudianad;

import static org.junit.Assert.assertEquals;

import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class NetGuardTest {

    @Test
    public void adHostsGoToLoopbackAndOthersAreLeftAlone() throws Throwable {
        Module.load();
        assertEquals("127.0.0.1", InetAddress.getByName("sdk.kwad.com").getHostAddress());
        InetAddress[] all = InetAddress.getAllByName("api.sigmob.cn");
        // getAllByName returns only the one loopback address, not the host's real list.
        assertEquals(1, all.length);
        assertEquals("127.0.0.1", all[0].getHostAddress());
        Request ad = new Request.Builder().url("https://adservice.kuaishou.com/feed?id=1").build();
        // The request URL's host is itself rewritten when the Request is built, before any lookup.
        assertEquals("127.0.0.1", ad.url().host());
        // Three hits: the two lookups and the one request.
        assertEquals(3, Module.hits("net", 3));

        Request own = new Request.Builder().url("https://api.example.org/feed").build();
        assertEquals("api.example.org", own.url().host());
        Module.toggle("t_net", false);
        assertEquals("adservice.kuaishou.com",
                new Request.Builder().url("https://adservice.kuaishou.com/").build().url().host());
    }
}
