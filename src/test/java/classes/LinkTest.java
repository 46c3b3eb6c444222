/*
 * Checks that firing main-menu entry 10 hands exactly one URL to the host's platformRequest, by
 * swapping the bridge's MicroEmulator for a proxy that records that call.
 */
package classes;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class LinkTest
{
    @Test
    public void theLinkEntryHandsTheDescriptorsLinkToThePlatformRequest() throws Exception
    {
        Play.startToMainMenu();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        List<String> requests = new ArrayList<String>();
        // Every other method is forwarded to the saved host; platformRequest is only recorded and
        // answers false, never reaching the host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                if (!method.getName().equals("platformRequest")) return method.invoke(host, args);
                requests.add((String) args[0]);
                return Boolean.FALSE;
            }));
        Play.selectMain(10);
        Play.await(() -> requests.size() == 1);
        assertEquals("http://localhost/seadogs", requests.get(0));
    }
}
