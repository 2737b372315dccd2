/*
 * Wraps Gson's normal adapter for each type in this package or its subpackages. After the usual
 * reading, every field the type declares that is neither transient nor marked JsonOptional must be
 * non-null, or parsing fails with JsonParseException. Types from other packages get the normal
 * adapter unchanged. Gson asks the factory about each type it meets, so for a List<Firmware> the
 * List gets the plain adapter and each Firmware element gets the checking one. Writing passes
 * straight through.
 */
package com.dalratra.dalratra.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class StrictTypeAdapterFactory implements TypeAdapterFactory {


    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(typeToken, "type");
        // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise use,
        // so the wrapper below can call it without recursing back into itself.
        final TypeAdapter<T> delegateAdapter = gson.getDelegateAdapter(this, typeToken);
        // Stays empty when the Class reports no Package. An empty name never matches the checks
        // below, so such types get the plain adapter.
        String targetPackage = "";
        if (typeToken.getRawType().getPackage() != null) {
            Package rawPackage = typeToken.getRawType().getPackage();
            Intrinsics.checkNotNull(rawPackage);
            targetPackage = rawPackage.getName();
        }
        Package factoryPackage = StrictTypeAdapterFactory.class.getPackage();
        Intrinsics.checkNotNull(factoryPackage);
        String name = factoryPackage.getName();
        // Only types from this package or its subpackages are checked strictly
        if (!Intrinsics.areEqual(name, targetPackage)) {
            Intrinsics.checkNotNullExpressionValue(targetPackage, "targetPackage");
            // The trailing dot matters: "com.dalratra.dalratra.modelx" must not count as a subpackage.
            if (!StringsKt.startsWith(targetPackage, Intrinsics.stringPlus(name, "."), false)) {
                Intrinsics.checkNotNullExpressionValue(delegateAdapter, "{\n            delegate\n        }");
                return delegateAdapter;
            }
        }
        // Reached for types such as com.dalratra.dalratra.model.response.Firmware. A type such as
        // java.lang.String has already returned the delegate above.
        return new TypeAdapter<T>() {

            @Override
            public T read(JsonReader jsonReader) throws IOException {
                Intrinsics.checkNotNullParameter(jsonReader, "in");
                // A JSON null yields null before any check, so a null object passes even though
                // its required fields would be null.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                    return null;
                }
                T result = delegateAdapter.read(jsonReader);
                // getDeclaredFields covers only the raw type's own fields, so inherited ones, such
                // as DeleteObj's mIsSelected in RSVDIP, are never checked.
                for (Field field : typeToken.getRawType().getDeclaredFields()) {
                    Intrinsics.checkNotNullExpressionValue(field, "field");
                    // Transient fields are skipped, because Gson neither reads nor writes them by
                    // default.
                    if (!Modifier.isTransient(field.getModifiers())) {
                        if (field.getAnnotation(JsonOptional.class) == null) {
                            try {
                                field.setAccessible(true);
                                // Primitive fields come back boxed, so they are never null; a
                                // missing boolean or int, as in WanFireWall, passes with its
                                // default. The message names the Java field, not the JSON key: an
                                // AccountInfo without user_id fails with Missing field 'mUserId'
                                // in JSON for type com.dalratra.dalratra.model.AccountInfo.
                                if (field.get(result) == null) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Missing field '");
                                    sb.append(field.getName());
                                    sb.append("' in JSON for type ");
                                    sb.append(typeToken.getRawType().getName());
                                    throw new JsonParseException(sb.toString());
                                }
                            } catch (IllegalArgumentException e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Failed to access field '");
                                sb.append(field.getName());
                                sb.append("' in class ");
                                sb.append(typeToken.getRawType().getName());
                                throw new JsonParseException(sb.toString(), e);
                            }
                            catch (IllegalAccessException e) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Failed to access field '");
                                sb.append(field.getName());
                                sb.append("' in class ");
                                sb.append(typeToken.getRawType().getName());
                                throw new JsonParseException(sb.toString(), e);
                            }
                        }
                    }
                }
                return result;
            }

            @Override
            public void write(JsonWriter jsonWriter, T value) throws IOException {
                Intrinsics.checkNotNullParameter(jsonWriter, "out");
                // Null is written as a JSON null. Any other value goes unchecked to the delegate,
                // so serializing never enforces the required fields.
                if (value == null) {
                    jsonWriter.nullValue();
                } else {
                    delegateAdapter.write(jsonWriter, value);
                }
            }
        };
    }
}
