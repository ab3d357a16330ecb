/*
 * Maps JSON text onto annotated public fields by reflection: parse reads the text into a
 * JSONObject, and bind creates the target through its no-argument constructor, fills each
 * annotated field and recurses for lists of objects.
 */
package com.zalrelor.youlansdk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds a JSON object onto the fields of a new instance by their JsonField key: String, int and
 * a List of another bound class. A missing key leaves its field as it was.
 */
public class JsonParser {

    /**
     * Kept at run time, since bind reads it through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonField {
        String name();
    }

    public static <T> T parse(String json, Class<T> type) throws Exception {
        return bind(new JSONObject(json), type);
    }

    private static <T> T bind(JSONObject object, Class<T> type) throws Exception {
        T target = type.getDeclaredConstructor().newInstance();

        // getFields covers public fields, inherited ones included; an annotated field that isn't
        // public is ignored.
        for (Field field : type.getFields()) {
            JsonField jsonField = field.getAnnotation(JsonField.class);
            // isNull is true both for a missing key and for a JSON null, so either leaves the
            // field unchanged.
            if (jsonField == null || object.isNull(jsonField.name())) {
                continue;
            }

            String key = jsonField.name();
            // Only int, String and List fields are filled; a field of any other type, such as long
            // or boolean, is left as it was.
            if (field.getType() == int.class) {
                field.setInt(target, object.getInt(key));
            } else if (field.getType() == String.class) {
                field.set(target, object.getString(key));
            } else if (field.getType() == List.class) {
                // The field must be declared as a List of a concrete class, such as
                // List<CreativeItem>; the type argument tells bind what to build for each element.
                Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                JSONArray array = object.getJSONArray(key);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Each element must itself be an object: "items":[{"event":2,"url":"u"}] gives
                    // one CreativeItem with event 2 and url "u".
                    list.add(bind(array.getJSONObject(i), itemType));
                }
                field.set(target, list);
            }
        }

        return target;
    }
}
