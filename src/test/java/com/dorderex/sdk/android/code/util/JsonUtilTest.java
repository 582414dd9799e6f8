/*
 * Checks JsonUtil in both directions. It reads one key of a JSON text, writes objects under their
 * public field names, renames and drops keys through nested arrays, and fills a class back from
 * its JSON.
 */
package com.dorderex.sdk.android.code.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorderex.sdk.android.code.model.ChallengeResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The JSON the game reads through the bridge: which keys it gets, and how a key is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    /**
     * A plain holder with primitive, string, map and self-typed array fields, so both nesting and
     * null fields can be tested.
     */
    public static class Interact {
        public int target;
        public String name;
        public String gameName;
        public String avatar;
        public Map<String, Integer> resources;
        /**
         * An array of the same type, so renaming, dropping and reading back must recurse into it.
         */
        public Interact[] friends;
    }

    @Test
    public void aKeyIsReadAsTextAndAnObjectAsItsJson() throws Exception {
        String shake = "{\"found\":true,\"sendDownResource\":{\"1100\":50}}";

        // An object value comes back as JSON text, which is parsed again here.
        assertEquals(50, new JSONObject(JsonUtil.getString(shake, "sendDownResource")).getInt("1100"));
        // A boolean value is returned as its text "true".
        assertEquals("true", JsonUtil.getString(shake, "found"));
        // A missing key and a text that is not JSON both give null.
        assertNull(JsonUtil.getString(shake, "missing"));
        assertNull(JsonUtil.getString("not json", "found"));
        // Optional keys of a sign-in answer read as "" when absent.
        assertEquals("", JsonUtil.optString(shake, "gender"));
        // A null text also reads as "".
        assertEquals("", JsonUtil.optString(null, "gender"));
    }

    @Test
    public void objectsGoOutUnderTheirFieldNamesWithoutNulls() throws Exception {
        ChallengeResult.ChallengeIdList ids = new ChallengeResult.ChallengeIdList();
        ids.challenge_id_list = new int[] {3, 5};
        ids.has_new_challenge = true;
        // Field names are kept as the keys, underscores included, and an int array becomes a JSON
        // array.
        JSONObject json = new JSONObject(JsonUtil.toJsonString(ids));
        assertEquals(5, json.getJSONArray("challenge_id_list").getInt(1));
        assertTrue(json.getBoolean("has_new_challenge"));

        Interact interact = new Interact();
        interact.resources = Collections.singletonMap("1100", 20);
        // Only resources is set among the reference fields, so name must be absent.
        json = new JSONObject(JsonUtil.toJson(interact));
        assertFalse("null fields are left out", json.has("name"));
        assertEquals(20, json.getJSONObject("resources").getInt("1100"));
        // An empty array serialises as "[]".
        assertEquals("[]", JsonUtil.toJson(new Interact[0]));
    }

    @Test
    public void filterFieldsRenamesAndDropsKeysAtEveryDepth() throws Exception {
        Interact friend = new Interact();
        friend.target = 8;
        friend.gameName = "other";
        Interact interact = new Interact();
        interact.target = 7;
        interact.name = "Ann";
        interact.gameName = "Coloroad";
        interact.friends = new Interact[] {friend};

        // The two arrays pair by index (target to uid, name to nickname), and the trailing names
        // are dropped.
        JSONObject first = new JSONArray(JsonUtil.filterFields(Arrays.asList(interact),
                new String[] {"target", "name"}, new String[] {"uid", "nickname"}, "gameName")).getJSONObject(0);
        assertEquals(7, first.getInt("uid"));
        assertEquals("Ann", first.getString("nickname"));
        assertFalse(first.has("target"));
        assertFalse(first.has("gameName"));
        // The friend inside the array is renamed and stripped as well.
        JSONObject nested = first.getJSONArray("friends").getJSONObject(0);
        assertEquals(8, nested.getInt("uid"));
        assertFalse(nested.has("gameName"));

        // The overload taking an array and only names to drop leaves other keys under their own
        // names.
        JSONObject plain = new JSONArray(JsonUtil.filterFields(new Interact[] {interact}, "name")).getJSONObject(0);
        assertEquals(7, plain.getInt("target"));
        assertFalse(plain.has("name"));
    }

    @Test
    public void fromJsonFillsTheFieldsOfTheTypeAndRejectsOtherText() {
        Interact interact = new Interact();
        interact.target = 7;
        interact.name = "Ann";
        interact.resources = new HashMap<String, Integer>(Collections.singletonMap("1100", 20));
        Interact friend = new Interact();
        friend.target = 8;
        interact.friends = new Interact[] {friend};

        // fromJson returns Object, so a cast is needed; the nested map and array are rebuilt.
        Interact back = (Interact) JsonUtil.fromJson(JsonUtil.toJson(interact), Interact.class);
        assertEquals(7, back.target);
        assertEquals("Ann", back.name);
        assertEquals(Integer.valueOf(20), back.resources.get("1100"));
        assertEquals(8, back.friends[0].target);
        // gameName was never set, so it is absent from the JSON and comes back null.
        assertNull(back.gameName);

        try {
            // "busy" is not a JSON object and must throw IllegalArgumentException.
            JsonUtil.fromJson("busy", Interact.class);
            fail("text that is no JSON object must throw");
        } catch (IllegalArgumentException expected) {
        }
    }
}
