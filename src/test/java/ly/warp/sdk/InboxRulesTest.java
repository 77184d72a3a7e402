/*
 * Unit checks, with no server, of the rules of WarplyInboxRequest, Campaign and CampaignList. The
 * first test covers the JSON body of a request, its signature, copies and the cache settings. The
 * second covers how a campaign is parsed from JSON and that it survives a Parcel round trip. The
 * third covers unread counts, category filters and uuid lookups on a list, and typed list parsing.
 */
package ly.warp.sdk;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarpJSONParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of inbox requests, campaigns and campaign lists.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxRulesTest {

    @Test
    public void requestBodySignatureAndCache() throws Exception {
        JSONObject body = new WarplyInboxRequest().addOfferCategoryFilter("coupon").addExpireTypeFilter("false").toJson();
        assertEquals("get_inbox", body.getString("action"));
        // The expired filter "false" becomes the top-level boolean and is left out of the filter
        // array, which is why that array holds only the category filter.
        assertFalse(body.getBoolean("expired"));
        JSONArray filters = body.getJSONArray("filter");
        assertEquals(1, filters.length());
        assertEquals("offer_category", filters.getJSONObject(0).getString("filter"));
        assertEquals("coupon", filters.getJSONObject(0).getString("value"));
        // only the expired filter is the top-level flag; another filter's "true" stays a filter
        body = new WarplyInboxRequest().addCustomFilter("vip", "true").toJson();
        assertFalse(body.has("expired"));
        assertEquals("vip", body.getJSONArray("filter").getJSONObject(0).getString("filter"));

        // a copy's filters are its own
        WarplyInboxRequest original = new WarplyInboxRequest().addOfferCategoryFilter("coupon");
        // The copy constructor gives the copy its own filters, so adding one to it changes neither
        // the original's signature nor its filter count.
        String signature = original.getSignature();
        new WarplyInboxRequest(original).addMessageFilter("hello");
        assertEquals(signature, original.getSignature());
        assertEquals(1, original.toJson().getJSONArray("filter").length());

        // The signature follows the filters: equal filters give equal signatures, and adding a
        // filter changes it.
        assertEquals(new WarplyInboxRequest().addOfferCategoryFilter("coupon").getSignature(),
                new WarplyInboxRequest().addOfferCategoryFilter("coupon").getSignature());
        assertNotEquals(new WarplyInboxRequest().getSignature(),
                new WarplyInboxRequest().addOfferCategoryFilter("coupon").getSignature());

        // With cache on and no interval set, the interval defaults to 600000 ms; a set interval of
        // 5000 is kept; a negative interval leaves the cache off.
        assertEquals(600000, new WarplyInboxRequest().setUseCache(true).getCacheUpdateInterval());
        assertEquals(5000, new WarplyInboxRequest().setCacheUpdateInterval(5000).setUseCache(true).getCacheUpdateInterval());
        assertFalse(new WarplyInboxRequest().setCacheUpdateInterval(-1).isUseCache());
    }

    @Test
    public void campaignWithoutDateBecomesAStandardOfferAndSurvivesAParcel() throws Exception {
        // The category "standard-offer-no-date" is read as "standard-offer", and the expiry is
        // dropped to 0.
        Campaign campaign = new Campaign("{\"session_uuid\":\"u1\",\"title\":\"Sale\",\"offer_category\":"
                + "\"standard-offer-no-date\",\"expires\":1790000000,\"opened\":1,\"expired\":true}");
        assertTrue(campaign.belongsInCategory("standard-offer"));
        // A delta of 0 means the expiry must be exactly zero.
        assertEquals(0, campaign.getExpires(), 0);

        Parcel parcel = Parcel.obtain();
        campaign.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading, or createFromParcel would start past the written
        // data.
        parcel.setDataPosition(0);
        Campaign copy = Campaign.CREATOR.createFromParcel(parcel);
        assertEquals("u1", copy.getSessionUUID());
        assertEquals("Sale", copy.getTitle());
        assertEquals("standard-offer", copy.getOfferCategory());
        // opened and expired keep their parsed values through the parcel.
        assertEquals(1, copy.getOpened());
        assertTrue(copy.isExpired());
    }

    @Test
    public void listFiltersCountsAndKeepsItsSignature() throws Exception {
        // Campaigns are read from context.MAPP_OFFER, and "sig" becomes the list's request
        // signature.
        CampaignList list = new CampaignList(new JSONObject("{\"context\":{\"MAPP_OFFER\":["
                + "{\"session_uuid\":\"a\",\"offer_category\":\"coupon\",\"opened\":0},"
                + "{\"session_uuid\":\"b\",\"offer_category\":\"news\",\"opened\":1},"
                + "{\"session_uuid\":\"c\",\"offer_category\":\"Coupon\",\"opened\":0}]}}"), "sig");
        // Campaigns a and c have opened 0, so two are unread.
        assertEquals(2, list.getUnreadCampaignsCount());
        CampaignList coupons = list.filterCampaignsInCategories("coupon");
        // The category match ignores case: "coupon" and "Coupon" both pass, and filtering them out
        // leaves only news.
        assertEquals(2, coupons.size());
        assertEquals("sig", coupons.getRequestSignature());
        assertEquals(1, list.filterCampaignsOutCategories("coupon").size());
        assertTrue(list.containsUuid("b"));
        // An empty uuid matches no campaign.
        assertFalse(list.containsUuid(""));
        // A body with no context gives an empty list rather than an exception.
        assertEquals(0, new CampaignList(new JSONObject("{\"status\":1}"), "sig").size());

        // a typed list keeps only the elements of its type
        assertEquals(Arrays.asList("a"), WarpJSONParser.parseJsonToList(new JSONArray("[\"a\",1]"), String.class));
    }
}
