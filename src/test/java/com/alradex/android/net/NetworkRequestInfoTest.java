/*
 * Walks a GET request's page counter through a failure and a success. After status 2 is set for
 * the current URL, increasePage keeps the page at 2 so that the same page is fetched again. After
 * status 1, it moves on to 3.
 */
package com.alradex.android.net;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paging of a list's GET requests when a page fails. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestInfoTest {

    @Test
    public void aFailedPageIsRequestedAgainAndOnceItLoadsThePageAfterItFollows() {
        NetworkRequestInfo info = new NetworkRequestInfo(RuntimeEnvironment.getApplication(), Request.Method.GET, "http://h/list", null, null);
        info.increasePage();
        info.increasePage();
        info.setRequestStatus(info.getUrl(), 2);
        info.increasePage();
        assertEquals(2, info.getPage());
        info.setRequestStatus(info.getUrl(), 1);
        info.increasePage();
        assertEquals(3, info.getPage());
    }
}
