/*
 * Fills Java objects from org.json data by reflection. populate walks the JSON members and, for
 * each, tries a public one-argument setter, then a declared field up the class chain; both hand
 * the value to convert, which turns it into the wanted type or throws IllegalArgumentException.
 * convert calls populate again for nested objects, so object trees are built depth first, and
 * number, bool and array supply the loose conversions it relies on.
 */
package com.telmezo.ams.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fills Java beans from JSON objects.
 */
public class JSONUtils {

    private static final String TAG = "IMS:JSONUtils";

    /**
     * Copies every member of the JSON object into the target: the member "mediaFile" goes to
     * setMediaFile(..), or, without such a setter, to a field named mediaFile of the target's
     * class or a superclass. Values are converted to the parameter type: text, numbers, booleans,
     * enums by name, nested objects into new beans (public no-argument constructor) and arrays
     * into arrays or lists of those. Members the target cannot take, or whose value does not
     * convert, are skipped; JSON null clears an object property.
     */
    public static void populate(Object target, JSONObject json) {
        if (target == null || json == null) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // The setter goes first; a field is used only when no setter of that name took the
            // value, so a setter with side effects wins over a same-named field.
            if (!setWithSetter(target, key, value) && !setField(target, key, value)) {
                Log.d(TAG, target.getClass().getSimpleName() + " has no property " + key);
            }
        }
    }

    private static boolean setWithSetter(Object target, String key, Object value) {
        if (key.length() == 0) {
            return false;
        }
        // Only the first character is upper-cased, with a fixed locale so the name does not vary
        // with the device language: "mediaFile" gives "setMediaFile".
        String name = "set" + key.substring(0, 1).toUpperCase(Locale.US) + key.substring(1);
        // getMethods lists public methods, inherited ones included, so a non-public setter is
        // never used here; overloads are tried in the order the runtime returns them.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != 1
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            // An IllegalArgumentException, from convert or from invoke, means this overload cannot
            // take the value, so the next one is tried; any other failure, such as an exception
            // thrown by the setter, is logged and still counts as handled, so no field fallback
            // follows.
            try {
                Object converted = convert(value, method.getParameterTypes()[0],
                        method.getGenericParameterTypes()[0]);
                method.invoke(target, converted);
                return true;
            } catch (IllegalArgumentException e) {
                // no conversion to this overload; try the next one
            } catch (Exception e) {
                Log.w(TAG, "Could not set " + key + " on " + target.getClass().getSimpleName(), e);
                return true;
            }
        }
        return false;
    }

    private static boolean setField(Object target, String key, Object value) {
        // The search stops below Object; the first class declaring the name decides, and a static
        // or final field there ends the search with false instead of looking further up.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Field field;
            try {
                field = c.getDeclaredField(key);
            } catch (NoSuchFieldException e) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                return false;
            }
            // A value that does not convert is logged and skipped, yet true is still returned, so
            // populate does not report the member as missing.
            try {
                Object converted = convert(value, field.getType(), field.getGenericType());
                field.setAccessible(true);
                field.set(target, converted);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Skipped " + key + ": " + e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, "Could not set field " + key + " on " + c.getSimpleName(), e);
            }
            return true;
        }
        return false;
    }

    /**
     * @throws IllegalArgumentException when the value does not convert to the type
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> type, Type genericType) {
        // A primitive cannot hold null, so the caller skips the member (or, for a setter, tries
        // another overload).
        if (value == null || value == JSONObject.NULL) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for " + type);
            }
            return null;
        }
        try {
            if (type == String.class || type == CharSequence.class) {
                return value.toString();
            } else if (type == int.class || type == Integer.class) {
                // Numbers narrow as Java casts do: "3.7" parses as a double and gives 3 for an
                // int.
                return Integer.valueOf(number(value).intValue());
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(number(value).longValue());
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(number(value).doubleValue());
            } else if (type == float.class || type == Float.class) {
                return Float.valueOf(number(value).floatValue());
            } else if (type == short.class || type == Short.class) {
                return Short.valueOf(number(value).shortValue());
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(bool(value));
            } else if (type.isEnum()) {
                // Names must match exactly, case included; an unknown name throws
                // IllegalArgumentException from Enum.valueOf.
                return Enum.valueOf((Class<? extends Enum>) type, value.toString());
            } else if (type == JSONObject.class || type == JSONArray.class || type == Object.class) {
                if (!type.isInstance(value)) {
                    throw new IllegalArgumentException(value.getClass() + " for " + type);
                }
                return value;
            } else if (type.isArray()) {
                JSONArray array = array(value);
                Class<?> componentType = type.getComponentType();
                Object result = Array.newInstance(componentType, array.length());
                for (int i = 0; i < array.length(); i++) {
                    // The component type also serves as generic type, so a list nested in an array
                    // gets Object elements.
                    Array.set(result, i, convert(array.opt(i), componentType, componentType));
                }
                return result;
            } else if (List.class.isAssignableFrom(type)) {
                JSONArray array = array(value);
                Class<?> elementType = Object.class;
                // List<String> gives String elements; a raw list, a wildcard or a nested
                // List<List<X>> keeps Object and takes the JSON values as they are.
                if (genericType instanceof ParameterizedType) {
                    Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                    if (arg instanceof Class) {
                        elementType = (Class<?>) arg;
                    }
                }
                List list = new ArrayList();
                for (int i = 0; i < array.length(); i++) {
                    list.add(convert(array.opt(i), elementType, elementType));
                }
                return list;
            } else if (value instanceof JSONObject) {
                // Needs a public no-argument constructor; its absence, or a failing constructor,
                // becomes IllegalArgumentException below.
                Object bean = type.getConstructor().newInstance();
                populate(bean, (JSONObject) value);
                return bean;
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException too, so a bad number text is
            // rethrown here unchanged.
            throw e;
        } catch (Exception e) {
            // Other failures, such as a JSONException from parsing array text or a reflection
            // error, are wrapped so callers only handle IllegalArgumentException.
            throw new IllegalArgumentException(value + " for " + type, e);
        }
        throw new IllegalArgumentException(value.getClass() + " for " + type);
    }

    private static Number number(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        }
        // Text is trimmed and tried as a whole number first, then as a decimal: " 42 " gives 42,
        // "1e3" gives 1000.0, and "abc" throws NumberFormatException.
        String text = value.toString().trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return Double.valueOf(text);
        }
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        // Only these spellings are accepted, the words in any case; "yes" throws.
        if (text.equalsIgnoreCase("true") || text.equals("1")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException(text + " is no boolean");
    }

    private static JSONArray array(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        // A string is parsed as JSON array text, so "[1,2]" fills an array or list like a real
        // JSON array.
        if (value instanceof String) {
            return new JSONArray((String) value);
        }
        throw new IllegalArgumentException(value.getClass() + " is no array");
    }
}
