package uk.d2.arcbluemobile;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.stidmobileid.developmentkit.Thresholds;
import com.stidmobileid.developmentkit.Vcard;

import java.util.List;

/**
 * JSON strings for the SDK objects that the plugin hands over to JS and back.
 */
public class JsonUtils {
    private static final Gson gson = new Gson();

    public static String thresholdsToJsonStr(Thresholds thresholds) {
        return gson.toJson(thresholds);
    }

    /**
     * A JSON array string, one object per card.
     */
    public static String vcardLisToJsonStr(List<Vcard> vcards) {
        return gson.toJson(vcards);
    }

    /**
     * Null when the string is not a JSON object that reads as Thresholds.
     */
    public static Thresholds jsonStrToThresholds(String json) {
        try {
            return gson.fromJson(json, Thresholds.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
