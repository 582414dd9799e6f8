/*
 * Converts between Java objects and org.json values in two recursive passes. toValue turns an
 * object into a tree of JSONObject, JSONArray and plain values, which toJson renders to text;
 * filterFields first rewrites that tree's keys with filter. fromValue turns a parsed value back
 * into a requested class, using the declared generic type of each field to choose element, key and
 * value types. The public entry points wrap JSON and reflection failures in
 * IllegalArgumentException, while getString and optString swallow them.
 */
package com.dorderex.sdk.android.code.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON for the SDK's model objects and protobuf messages. An object is written as its public
 * instance fields, each under its Java name; null fields are left out. Arrays and collections
 * become JSON arrays and maps JSON objects.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * The result is only JSON text for objects, arrays, collections and maps. String.valueOf
     * renders scalars as they are, so a String "abc" comes back unquoted as abc and null comes
     * back as "null".
     */
    public static String toJson(Object src) {
        try {
            return String.valueOf(toValue(src));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJsonString(Object src) {
        return toJson(src);
    }

    /**
     * Reads JSON text into a new instance of type, which needs a constructor without parameters.
     * Keys without a matching public field are ignored. Throws on text that does not parse.
     */
    public static Object fromJson(String json, Class<?> type) {
        try {
            // nextValue reads only the first value in the text, so anything after it is not
            // checked. Passing type as its own generic type means a raw List target gets plain
            // JSON values as elements. Shape mismatches such as ClassCastException are also caught
            // here and wrapped.
            return fromValue(new JSONTokener(json).nextValue(), type, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + type.getName() + " from: " + json, e);
        }
    }

    /**
     * The value of a top-level key as text (an object or array as its JSON), or null when the text
     * is no JSON object or the key is missing.
     */
    public static String getString(String json, String key) {
        try {
            // getString coerces values that are not strings, so numbers and booleans come back as
            // their text.
            return new JSONObject(json).getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like getString, but "" when the key is missing or the text is no JSON object.
     */
    public static String optString(String json, String key) {
        String value = getString(json, key);
        return value == null ? "" : value;
    }

    /**
     * Writes src as JSON with each key fromKeys[i] renamed to toKeys[i] and the exclude keys left
     * out, at every depth.
     */
    public static String filterFields(Object src, String[] fromKeys, String[] toKeys, String... excludeKeys) {
        // The two arrays are paired by index, so toKeys must be at least as long as fromKeys or
        // this throws ArrayIndexOutOfBoundsException. A repeated from key keeps its last target.
        Map<String, String> renames = new LinkedHashMap<String, String>();
        for (int i = 0; i < fromKeys.length; i++) {
            renames.put(fromKeys[i], toKeys[i]);
        }
        // Excludes are matched on original key names, before any rename.
        Set<String> excludes = new HashSet<String>(Arrays.asList(excludeKeys));
        try {
            // The filter runs on the converted tree, so renames and excludes also reach map keys
            // and nested objects.
            return String.valueOf(filter(toValue(src), renames, excludes));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String filterFields(Object src, String... excludeKeys) {
        // Empty key arrays mean no renames.
        return filterFields(src, new String[0], new String[0], excludeKeys);
    }

    /**
     * Builds new objects and arrays and leaves the input tree untouched. If two keys are renamed
     * to the same name, one overwrites the other.
     */
    private static Object filter(Object value, Map<String, String> renames, Set<String> excludes)
            throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject result = new JSONObject();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (excludes.contains(key)) {
                    continue;
                }
                String name = renames.containsKey(key) ? renames.get(key) : key;
                result.put(name, filter(object.get(key), renames, excludes));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                result.put(filter(array.get(i), renames, excludes));
            }
            return result;
        }
        // Strings, numbers, booleans and JSONObject.NULL pass through as they are.
        return value;
    }

    /**
     * The order of checks decides the form. For example, an enum constant RED becomes the string
     * "RED", and a primitive int[] becomes an array through reflection. Only an object of no other
     * kind falls through to its public fields. The object graph must not contain cycles, or this
     * recursion never ends.
     */
    private static Object toValue(Object src) throws JSONException {
        if (src == null) {
            // Inside arrays, collections and map values a null stays as a JSON null slot, unlike
            // null fields, which are skipped below.
            return JSONObject.NULL;
        }
        if (src instanceof String || src instanceof Number || src instanceof Boolean) {
            return src;
        }
        if (src instanceof Character || src instanceof Enum) {
            return src.toString();
        }
        if (src.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(src); i++) {
                array.put(toValue(Array.get(src, i)));
            }
            return array;
        }
        if (src instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) src) {
                array.put(toValue(item));
            }
            return array;
        }
        if (src instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) src).entrySet()) {
                // Map keys become text through String.valueOf, so a key 1 becomes "1".
                object.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
            return object;
        }
        JSONObject object = new JSONObject();
        // getFields returns public fields, inherited ones included.
        for (Field field : src.getClass().getFields()) {
            if (!isDataField(field)) {
                continue;
            }
            try {
                Object value = field.get(src);
                if (value != null) {
                    object.put(field.getName(), toValue(value));
                }
            } catch (IllegalAccessException e) {
                throw new JSONException(e.toString());
            }
        }
        return object;
    }

    /**
     * Static and transient fields are left out of both writing and reading.
     */
    private static boolean isDataField(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }

    /**
     * type is the raw class to build, and genericType carries the type arguments used for
     * collection and map contents.
     */
    private static Object fromValue(Object value, Class<?> type, Type genericType) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // An Object target gets the JSON value itself: a JSONObject, JSONArray, String, Number or
        // Boolean.
        if (type == Object.class) {
            return value;
        }
        // Any value is accepted as text, so 5 becomes "5" and a nested object becomes its JSON.
        if (type == String.class) {
            return value.toString();
        }
        // A JSON number is narrowed, so 4.9 gives 4, while text is parsed, so "4.5" throws
        // NumberFormatException.
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
        }
        if (type == short.class || type == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(value.toString());
        }
        if (type == byte.class || type == Byte.class) {
            return value instanceof Number ? ((Number) value).byteValue() : Byte.valueOf(value.toString());
        }
        // Only the text "true" in any case gives true. A 1 gives false.
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type == char.class || type == Character.class) {
            // An empty string throws StringIndexOutOfBoundsException.
            return value.toString().charAt(0);
        }
        if (type.isEnum()) {
            // The name must match a constant exactly, or Enum.valueOf throws
            // IllegalArgumentException.
            return enumValue(type, value.toString());
        }
        if (type.isArray()) {
            JSONArray array = (JSONArray) value;
            Class<?> component = type.getComponentType();
            Object result = Array.newInstance(component, array.length());
            for (int i = 0; i < array.length(); i++) {
                // A null element cannot be set into a primitive array; Array.set throws.
                Array.set(result, i, fromValue(array.get(i), component, component));
            }
            return result;
        }
        // Every Collection target gets an ArrayList. A field declared as a Set, for example, then
        // fails in field.set.
        if (Collection.class.isAssignableFrom(type)) {
            JSONArray array = (JSONArray) value;
            Type itemType = typeArgument(genericType, 0);
            List<Object> result = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                result.add(fromValue(array.get(i), rawType(itemType), itemType));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(type)) {
            JSONObject object = (JSONObject) value;
            Type keyType = typeArgument(genericType, 0);
            Type valueType = typeArgument(genericType, 1);
            // Keys are rebuilt from their text through keyType, so "3" becomes 3 for Integer keys.
            Map<Object, Object> result = new LinkedHashMap<Object, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(fromValue(key, rawType(keyType), keyType),
                        fromValue(object.get(key), rawType(valueType), valueType));
            }
            return result;
        }
        JSONObject object = (JSONObject) value;
        // A missing no-argument constructor throws NoSuchMethodException. setAccessible lets a
        // private constructor be used.
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object result = constructor.newInstance();
        for (Field field : type.getFields()) {
            // Final fields and keys that are absent keep the values the constructor set.
            if (!isDataField(field) || Modifier.isFinal(field.getModifiers()) || !object.has(field.getName())) {
                continue;
            }
            Object fieldValue = fromValue(object.get(field.getName()), field.getType(), field.getGenericType());
            // A JSON null is not set on a primitive field, because field.set(null) would throw
            // there; the default stays.
            if (fieldValue != null || !field.getType().isPrimitive()) {
                field.set(result, fieldValue);
            }
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        // The raw cast lets Enum.valueOf accept a Class<?>.
        return Enum.valueOf((Class) type, name);
    }

    private static Type typeArgument(Type genericType, int index) {
        if (genericType instanceof ParameterizedType) {
            return ((ParameterizedType) genericType).getActualTypeArguments()[index];
        }
        // A raw declaration gives Object.class, so its contents stay as plain JSON values.
        return Object.class;
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Wildcards, type variables and generic arrays all fall back to Object.class.
        return Object.class;
    }
}
