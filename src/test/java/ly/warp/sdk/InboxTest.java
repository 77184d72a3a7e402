/*
 * Integration tests of Warply.getInbox against the stub server: category filters, caching by
 * signature and interval, and errors. Each test initializes the SDK first. getInbox starts the
 * asynchronous call and polls until Result holds a list or a nonzero error code. How many "post
 * offers" lines the stub logged shows whether a call reached the server or was answered from the
 * cache.
 */
package ly.warp.sdk;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.constants.WarpConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The inbox of campaigns, its filters, its cache and its errors.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest extends StubServerTest {

    @Before
    public void setUp() throws Exception {
        TestUtils.initAndWait(mApp);
    }

    /**
     * Returns when either callback has fired; a failure is only seen if its code is nonzero.
     */
    private Result getInbox(WarplyInboxRequest request) throws Exception {
        final Result result = new Result();
        Warply.getInbox(request, result);
        TestUtils.waitUntil("the inbox answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.campaigns != null || result.errorCode != 0;
            }
        });
        return result;
    }

    @Test
    public void inboxIsFilteredAndCached() throws Exception {
        WarplyInboxRequest request = new WarplyInboxRequest()
                .addOfferCategoryFilter(WarpConstants.MICROAPP_CAMPAIGNS_STANDARD_OFFER)
                .setUseCache(true);
        CampaignList campaigns = getInbox(request).campaigns;
        assertEquals(2, campaigns.size());
        for (Campaign campaign : campaigns) {
            assertTrue(campaign.belongsInCategory(WarpConstants.MICROAPP_CAMPAIGNS_STANDARD_OFFER));
        }
        // The same list object is kept as the last received campaigns, not a copy.
        assertSame(campaigns, Warply.INSTANCE.getLastReceivedCampaigns());
        // The list carries the signature of the request that fetched it, which ties a cached
        // answer to its request.
        assertEquals(request.getSignature(), campaigns.getRequestSignature());
        assertEquals(1, mStub.lines("post offers").size());

        // inside the interval the kept answer is given without asking the server
        assertEquals(2, getInbox(request).campaigns.size());
        assertEquals(1, mStub.lines("post offers").size());

        // Clearing the cache timestamps makes the next call go to the server even with the cache
        // on, so the post count rises to 2.
        new WarplyPreferences(mApp).clearInboxLastCachedTimeStamps();
        assertEquals(2, getInbox(request).campaigns.size());
        assertEquals(2, mStub.lines("post offers").size());
    }

    @Test
    public void keptAnswerOlderThanTheIntervalIsAskedAgain() throws Exception {
        WarplyInboxRequest request = new WarplyInboxRequest().setCacheUpdateInterval(300);
        getInbox(request);
        // 400 ms passes the 300 ms interval, so the second call is expected to reach the server.
        Thread.sleep(400);
        assertEquals(5, getInbox(request).campaigns.size());
        assertEquals(2, mStub.lines("post offers").size());
    }

    @Test
    public void withoutCacheEveryRequestAsksTheServer() throws Exception {
        // Only setUseCache enables the cache here, so both calls are posted.
        WarplyInboxRequest request = new WarplyInboxRequest().addExpireTypeFilter("false");
        assertEquals(4, getInbox(request).campaigns.size());
        assertEquals(4, getInbox(request).campaigns.size());
        assertEquals(2, mStub.lines("post offers").size());
    }

    @Test
    public void unknownWebIdIsResetAndServerDownIsNoInternet() throws Exception {
        // a restarted server knows no device: status 9, and the web id is dropped
        mStub.stop();
        // A fresh stub does not know the saved web id: the first call fails with an invalid web id
        // and drops the registration, and the next call reports not registered.
        mStub = new StubServer(mApp).start();
        assertEquals(WarpConstants.RESULT_CODE_INVALID_WEB_ID, getInbox(new WarplyInboxRequest()).errorCode);
        assertFalse(WarpUtils.isRegisteredWarply(mApp));
        assertEquals(WarpConstants.RESULT_CODE_NOT_REGISTERED, getInbox(new WarplyInboxRequest()).errorCode);

        mStub.stop();
        // With a web id saved again and the stub stopped, the error is no internet rather than not
        // registered.
        new WarplyPreferences(mApp).saveWebId("unknown");
        assertEquals(WarpConstants.RESULT_CODE_NO_INTERNET, getInbox(new WarplyInboxRequest()).errorCode);
    }

    /**
     * The fields are volatile so the polling thread sees the values the callback writes.
     */
    private static class Result implements CallbackReceiver<CampaignList> {
        volatile CampaignList campaigns;
        volatile int errorCode;

        @Override
        public void onSuccess(CampaignList result) {
            campaigns = result;
        }

        @Override
        public void onFailure(int code) {
            errorCode = code;
        }
    }
}
