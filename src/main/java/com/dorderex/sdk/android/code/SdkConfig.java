/*
 * Holds the SDK's settings and per-session game state in one process-wide map, keyed by the string
 * constants below. Each setter stores a boxed value under its key. Each getter reads it back
 * through the typed helpers at the bottom, which convert compatible types and otherwise fall back
 * to the default that getter passes. A missing key therefore yields that default, or null for
 * String getters, rather than an error. resetDefaults rewrites only the game-state keys and leaves
 * configuration such as channel, game number and secret in place.
 */
package com.dorderex.sdk.android.code;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extending LinkedHashMap means entries can also be read or written with the plain Map methods;
 * setters go through LinkedHashMap.put, which accepts null values, so a null String is stored and
 * read back as null.
 */
final class SdkConfig extends LinkedHashMap<String, Object> {

    private static final String USE_FORMAL_URI = "use_formal_uri";
    private static final String CHANNEL_ID = "channel_id";
    private static final String GAME_NUMBER = "game_number";
    private static final String GAME_SECRET = "game_secret";
    private static final String IS_DEBUG = "is_debug";
    private static final String ORIENTATION = "orientation";
    private static final String CHALLENGE_ID = "challenge_id";
    private static final String SUBMIT_STATE = "submit_state";
    private static final String IS_SHAKE = "is_shake";
    private static final String IS_FIRST = "is_first";
    private static final String IS_SHOW_PROGRESS = "is_show_progress";
    private static final String SHOW_TOAST = "show_toast";
    private static final String GAME_DESC = "game_desc";

    private static final String LBS_TIME = "lbs_time";
    private static final String LBS_LATITUDE = "lbs_latitude";
    private static final String LBS_LONGITUDE = "lbs_longitude";
    /**
     * These three keys are public, unlike the rest, so other classes can use them with the map
     * methods directly.
     */
    public static final String HAS_SHAKE_REWARD = "has_shake_reward";
    public static final String GAME_REWARD = "game_reward";
    public static final String MAX_REWARD = "max_reward";
    private static final String MAX_RANK_SCORE = "max_rank_score";

    private static final String IS_USE_DEFAULT_PAGE = "is_use_default_page";
    private static final String PUSH_MESSAGE = "push_message";

    private static final String IS_SUPPORT_CHALLENGE = "is_support_challenge";

    private static final String RECOMMEND_GAMES = "recommend_games";
    private static final String USE_STAKE = "use_stake";
    private static final String DEFAULT_STAKE_KEY = "default_stake";
    private static final String IS_LANGUAGE_CHANGED = "is_language_changed";
    /**
     * Created on first use by getInstance, which is synchronized on the class so two threads
     * cannot create two instances.
     */
    private static SdkConfig instance;

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            // The LinkedHashMap constructor copies the entries of the given map, which is empty
            // here; the NonNullMap object itself is not kept, and later puts go to this map.
            instance = new SdkConfig(new NonNullMap<String, Object>());
        }
        return instance;
    }

    SdkConfig(Map<String, Object> map) {
        super(map);
    }

    public void setChannelId(String channelId) {
        put(CHANNEL_ID, channelId);
    }

    public String getChannelId() {
        return getString(CHANNEL_ID);
    }

    public void setUseFormalUri(boolean useFormalUri) {
        put(USE_FORMAL_URI, useFormalUri);
    }

    public boolean isUseFormalUri() {
        return getBoolean(USE_FORMAL_URI, false);
    }

    public void setGameNumber(int gameNumber) {
        put(GAME_NUMBER, gameNumber);
    }

    public int getGameNumber() {
        // -1 stands for an unset game number; HomeNavigator passes it on unchanged when building
        // download links.
        return getInt(GAME_NUMBER, -1);
    }

    public void setGameSecret(String gameSecret) {
        put(GAME_SECRET, gameSecret);
    }

    public String getGameSecret() {
        return getString(GAME_SECRET);
    }

    public boolean isDebug() {
        return getBoolean(IS_DEBUG, false);
    }

    public void setDebug(boolean debug) {
        put(IS_DEBUG, debug);
    }

    public void setOrientation(int orientation) {
        put(ORIENTATION, orientation);
    }

    public void setChallengeId(int challengeId) {
        put(CHALLENGE_ID, challengeId);
    }

    public int getChallengeId() {
        return getInt(CHALLENGE_ID, 0);
    }

    public boolean isShake() {
        return getBoolean(IS_SHAKE, false);
    }

    public void setShake(boolean isShake) {
        put(IS_SHAKE, isShake);
    }

    public boolean isFirst() {
        return getBoolean(IS_FIRST, false);
    }

    public void setFirst(boolean isFirst) {
        put(IS_FIRST, isFirst);
    }

    public void setSubmitState(int submitState) {
        put(SUBMIT_STATE, submitState);
    }

    public int getSubmitState() {
        // Reads as DordeRexSDK.STATE_NORMAL until a state is stored, the same value resetDefaults
        // writes back.
        return getInt(SUBMIT_STATE, DordeRexSDK.STATE_NORMAL);
    }

    public int getOrientation() {
        // Defaults to portrait when no orientation was stored.
        return getInt(ORIENTATION, DordeRexSDK.SCREEN_ORIENTATION_PORTRAIT);
    }

    public boolean isShowProgress() {
        return getBoolean(IS_SHOW_PROGRESS, false);
    }

    public void setShowProgress(boolean showProgress) {
        put(IS_SHOW_PROGRESS, showProgress);
    }

    public boolean isShowToast() {
        return getBoolean(SHOW_TOAST, false);
    }

    public void setShowToast(boolean showToast) {
        put(SHOW_TOAST, showToast);
    }

    public void setGameDesc(String content) {
        put(GAME_DESC, content);
    }

    public String getGameDesc() {
        return getString(GAME_DESC);
    }

    public void setLbsTime(long lbsTime) {
        put(LBS_TIME, lbsTime);
    }

    public long getLbsTime() {
        // The default is evaluated on every call, so an unset time reads as the current time and
        // differs between reads.
        return getLong(LBS_TIME, System.currentTimeMillis());
    }

    public void setLbsLatitude(double lbsLatitude) {
        put(LBS_LATITUDE, lbsLatitude);
    }

    public double getLbsLatitude() {
        // 0.0 is returned both when no latitude was set and after resetDefaults; the same holds
        // for longitude.
        return getDouble(LBS_LATITUDE, 0.0);
    }

    public void setLbsLongitude(double lbsLongitude) {
        put(LBS_LONGITUDE, lbsLongitude);
    }

    public double getLbsLongitude() {
        return getDouble(LBS_LONGITUDE, 0.0);
    }

    public boolean isHasShakeReward() {
        return getBoolean(HAS_SHAKE_REWARD, false);
    }

    public void setHasShakeReward(boolean hasShakeReward) {
        put(HAS_SHAKE_REWARD, hasShakeReward);
    }

    public boolean isGameReward() {
        return getBoolean(GAME_REWARD, false);
    }

    public void setGameReward(boolean gameReward) {
        put(GAME_REWARD, gameReward);
    }

    public boolean isMaxReward() {
        return getBoolean(MAX_REWARD, false);
    }

    public void setMaxReward(boolean maxReward) {
        put(MAX_REWARD, maxReward);
    }

    public void setMaxRankScore(int maxRankScore) {
        put(MAX_RANK_SCORE, maxRankScore);
    }

    public int getMaxRankScore() {
        return getInt(MAX_RANK_SCORE, 0);
    }

    public boolean isUseDefaultPage() {
        return getBoolean(IS_USE_DEFAULT_PAGE, false);
    }

    public void setUseDefaultPage(boolean isUseDefaultPage) {
        put(IS_USE_DEFAULT_PAGE, isUseDefaultPage);
    }

    public String getPushMessage() {
        return getString(PUSH_MESSAGE);
    }

    public void setPushMessage(String content) {
        put(PUSH_MESSAGE, content);
    }

    public boolean isSupportChallenge() {
        // The only boolean here whose default is true; a stored String other than "true" still
        // reads as false, as getBoolean shows.
        return getBoolean(IS_SUPPORT_CHALLENGE, true);
    }

    public void setSupportChallenge(boolean isSupportChallenge) {
        put(IS_SUPPORT_CHALLENGE, isSupportChallenge);
    }

    public void setRecommendGames(String content) {
        put(RECOMMEND_GAMES, content);
    }

    public String getRecommendGames() {
        return getString(RECOMMEND_GAMES);
    }

    public void setUseStake(boolean useStake) {
        put(USE_STAKE, useStake);
    }

    public boolean isUseStake() {
        return getBoolean(USE_STAKE, false);
    }

    public void setDefaultStake(int stake) {
        put(DEFAULT_STAKE_KEY, stake);
    }

    public int getDefaultStake() {
        return getInt(DEFAULT_STAKE_KEY, 0);
    }

    public boolean isLanguageChanged() {
        return getBoolean(IS_LANGUAGE_CHANGED, false);
    }

    public void setLanguageChanged(boolean languageChanged) {
        put(IS_LANGUAGE_CHANGED, languageChanged);
    }

    /**
     * Restores the session-state keys. The first-run flag becomes true, even though isFirst reads
     * false when the key is unset. The push message becomes an empty string, which
     * SdkFacade.onGameLoaded treats as nothing to handle. Channel, game number, secret,
     * orientation, reward flags, LBS time and language flag are left unchanged.
     */
    public void resetDefaults() {
        setFirst(true);
        setShake(false);
        setChallengeId(0);
        setSubmitState(DordeRexSDK.STATE_NORMAL);
        setLbsLatitude(0.0);
        setLbsLongitude(0.0);
        setMaxRankScore(0);
        setPushMessage("");
    }

    /**
     * ConcurrentHashMap rejects null keys and values with a NullPointerException; this subclass's
     * put skips them instead and returns null, as if there had been no previous mapping.
     */
    public static class NonNullMap<K, V> extends ConcurrentHashMap<K, V> {
        public NonNullMap() {
        }

        public NonNullMap(Map<? extends K, ? extends V> map) {
            super(map);
        }

        @Override
        public V put(K key, V value) {
            return key == null || value == null ? null : super.put(key, value);
        }
    }

    /**
     * Accepts an Integer, any other Number truncated by intValue, or a decimal String; a missing
     * key, another type or a String that fails to parse yields defaultValue. Example: 3.9 gives 3,
     * "42" gives 42, "4x" gives the default.
     */
    public int getInt(String key, int defaultValue) {
        Object number = this.get(key);
        if (number instanceof Integer) {
            defaultValue = (Integer) number;
        } else if (number instanceof Number) {
            defaultValue = ((Number) number).intValue();
        } else if (number instanceof String) {
            try {
                defaultValue = Integer.valueOf((String) number);
            } catch (NumberFormatException ignore) {
            }
        }
        return defaultValue;
    }

    /**
     * Same rules as getInt with long conversion; a stored Integer 5 reads as 5 through the Number
     * branch.
     */
    public long getLong(String key, long defaultValue) {
        Object number = this.get(key);
        if (number instanceof Long) {
            defaultValue = (Long) number;
        } else if (number instanceof Number) {
            defaultValue = ((Number) number).longValue();
        } else if (number instanceof String) {
            try {
                defaultValue = Long.valueOf((String) number);
            } catch (NumberFormatException ignore) {
            }
        }
        return defaultValue;
    }

    /**
     * Same rules for double; a String goes through Double.valueOf, so "1e3" reads as 1000.0.
     */
    public double getDouble(String key, double defaultValue) {
        Object number = this.get(key);
        if (number instanceof Double) {
            defaultValue = (Double) number;
        } else if (number instanceof Number) {
            defaultValue = ((Number) number).doubleValue();
        } else if (number instanceof String) {
            try {
                defaultValue = Double.valueOf((String) number);
            } catch (NumberFormatException ignore) {
            }
        }
        return defaultValue;
    }

    /**
     * Only a Character or a one-character String counts; "ab" or an empty String gives
     * defaultValue.
     */
    public char getChar(String key, char defaultValue) {
        Object value = this.get(key);
        if (value instanceof Character) {
            defaultValue = (Character) value;
        } else if (value != null && value instanceof String && ((String) value).length() == 1) {
            defaultValue = ((String) value).charAt(0);
        }
        return defaultValue;
    }

    /**
     * Returns null, not an empty string, when the key is absent; other types become text, so a
     * game number stored as 7 reads as "7".
     */
    public String getString(String key) {
        String result = null;
        Object value = this.get(key);
        if (value instanceof String) {
            result = (String) value;
        } else if (value != null) {
            result = String.valueOf(value);
        }
        return result;
    }

    /**
     * Numbers are not accepted, so a stored 1 gives defaultValue. A String is parsed with
     * Boolean.valueOf, which yields true only for "true" in any letter case; "yes" or "1" give
     * false even when defaultValue is true.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = this.get(key);
        if (value instanceof Boolean) {
            defaultValue = (Boolean) value;
        } else if (value instanceof String) {
            defaultValue = Boolean.valueOf((String) value);
        }
        return defaultValue;
    }

    /**
     * Returns null when the key is absent or holds another type; a String must match a constant
     * name exactly, because Enum.valueOf throws IllegalArgumentException for an unknown name.
     */
    public <T extends Enum<T>> T getEnum(Class<T> enumType, String key) {
        if (enumType == null) {
            throw new IllegalArgumentException("enumType may not be null");
        }
        T result = null;
        Object value = this.get(key);
        if (enumType.isInstance(value)) {
            result = (T) value;
        } else if (value instanceof String) {
            result = Enum.valueOf(enumType, (String) value);
        }
        return result;
    }

}
