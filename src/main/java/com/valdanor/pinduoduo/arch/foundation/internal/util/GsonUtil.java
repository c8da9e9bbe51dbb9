/*
 * Supplies a GsonBuilder whose parsing turns mistyped or null values into defaults instead of
 * throwing. The registered factory picks a wrapper adapter by the requested type: strings,
 * collections, maps, booleans, the primitive and boxed numbers in numberDefaults, chars and
 * arrays. Each wrapper gets, through getDelegateAdapter, the adapter Gson would otherwise use and
 * tries it. On an unsuitable token or a failure, the wrapper skips the value and returns "",
 * false, zero, an empty collection, map or array, or a char from the string read. Writing always
 * goes straight to the delegate, so serialization is unchanged.
 */
package com.valdanor.pinduoduo.arch.foundation.internal.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GsonUtil {
  /**
   * setLenient lets the JsonReader accept non-strict JSON. The factory is registered first on this
   * builder, so it is consulted before factories added to the builder later.
   */
  public static GsonBuilder newLenientBuilder() {
    return new GsonBuilder()
        .setLenient()
        .registerTypeAdapterFactory(new LenientTypeAdapterFactory());
  }

  /**
   * The factory wraps a type in NumberTypeAdapter only when this map yields a default for it. Each
   * default's boxed type matches its class, such as 0f for float and 0L for Long, because it is
   * returned as the field's value.
   */
  private static final Map<Class<?>, Number> numberDefaults = new HashMap<>();

  static {
    NullSafeOps.safeMapPut(numberDefaults, byte.class, (byte) 0);
    NullSafeOps.safeMapPut(numberDefaults, Byte.class, (byte) 0);
    NullSafeOps.safeMapPut(numberDefaults, short.class, (short) 0);
    NullSafeOps.safeMapPut(numberDefaults, Short.class, (short) 0);
    NullSafeOps.safeMapPut(numberDefaults, int.class, 0);
    NullSafeOps.safeMapPut(numberDefaults, Integer.class, 0);
    NullSafeOps.safeMapPut(numberDefaults, float.class, 0f);
    NullSafeOps.safeMapPut(numberDefaults, Float.class, 0f);
    NullSafeOps.safeMapPut(numberDefaults, double.class, 0d);
    NullSafeOps.safeMapPut(numberDefaults, Double.class, 0d);
    NullSafeOps.safeMapPut(numberDefaults, long.class, 0L);
    NullSafeOps.safeMapPut(numberDefaults, Long.class, 0L);
  }

  private static Number defaultNumberFor(Class<?> clazz) {
    return (Number) NullSafeOps.safeMapGet(numberDefaults, clazz);
  }

  /**
   * Has no custom instance creators and is used only to build the empty fallback maps and
   * collections for a declared type.
   */
  private static final ConstructorConstructor constructors =
      new ConstructorConstructor(Collections.<Type, InstanceCreator<?>>emptyMap());

  static class ArrayTypeAdapter extends DelegatingTypeAdapter<Object> {
    private final Class<?> elementType;

    ArrayTypeAdapter(TypeAdapter<?> delegate, Class<?> elementType) {
      super(delegate);
      this.elementType = elementType;
    }

    @Override
    public Object read(JsonReader in) throws IOException {
      // Any token other than an array start, JSON null included, is skipped and replaced by a
      // zero-length array of the component type, such as new int[0] for an int[] field.
      if (in.peek() != JsonToken.BEGIN_ARRAY) {
        in.skipValue();
        return Array.newInstance(elementType, 0);
      }
      return super.read(in);
    }
  }

  static class CharacterTypeAdapter extends DelegatingTypeAdapter<Character> {
    private final TypeAdapter<String> stringTypeAdapter;
    CharacterTypeAdapter(TypeAdapter<?> delegate, TypeAdapter<String> stringTypeAdapter) {
      super(delegate);
      this.stringTypeAdapter = stringTypeAdapter;
    }

    public Character readCharacter(JsonReader in) throws IOException {
      final String value = stringTypeAdapter.read(in);
      // An empty string becomes '\0'; a longer one keeps only its first character, so "ab" reads
      // as 'a'.
      return !value.isEmpty() ? value.charAt(0) : '\0';
    }

    @Override
    public Character read(JsonReader in) throws IOException {
      return readCharacter(in);
    }
  }

  static class MapTypeAdapter<K, V> extends DelegatingTypeAdapter<Map<K, V>> {
    private final Supplier<Map<K, V>> fallbackSupplier;
    MapTypeAdapter(TypeAdapter<?> delegate, Supplier<Map<K, V>> fallbackSupplier) {
      super(delegate);
      this.fallbackSupplier = fallbackSupplier;
    }

    public Map<K, V> readMap(JsonReader in) throws IOException {
      Map<K, V> result = null;
      // Gson's map adapter accepts both an object and an array of [key, value] pairs, so both go
      // to the delegate. Null and scalars are skipped and get the fallback.
      if (in.peek() == JsonToken.BEGIN_ARRAY || in.peek() == JsonToken.BEGIN_OBJECT) {
        try {
          result = super.read(in);
        } catch (JsonParseException e) {
          // On a duplicate key, skip the rest of the map and use the fallback instance
          if (e.getMessage() != null && e.getMessage().startsWith("duplicate key")) {
            // In array form the delegate throws right after reading a pair, leaving the reader at
            // that pair's closing bracket. endArray closes it, the loop skips each remaining [key,
            // value], and the outer array is then closed.
            if (in.peek() == JsonToken.END_ARRAY) {
              in.endArray();
              while (in.peek() != JsonToken.END_ARRAY) {
                in.beginArray();
                in.skipValue();
                in.skipValue();
                in.endArray();
              }
              in.endArray();
            } else {
              // In object form each remaining entry is a name and a value, skipped in pairs.
              // {"a":1,"a":2,"b":3} throws at the second "a", skips "b":3, and yields the empty
              // fallback rather than a partial map.
              while (in.peek() != JsonToken.END_OBJECT) {
                in.skipValue();
                in.skipValue();
              }
              in.endObject();
            }
          } else {
            throw e;
          }
        }
      } else {
        in.skipValue();
      }
      return result != null ? result : fallbackSupplier.get();
    }

    @Override
    public Map<K, V> read(JsonReader in) throws IOException {
      return readMap(in);
    }
  }

  static class CollectionTypeAdapter<E> extends DelegatingTypeAdapter<Collection<E>> {
    private final Supplier<Collection<E>> fallbackSupplier;
    CollectionTypeAdapter(TypeAdapter<?> delegate, Supplier<Collection<E>> fallbackSupplier) {
      super(delegate);
      this.fallbackSupplier = fallbackSupplier;
    }

    public Collection<E> readCollection(JsonReader in) throws IOException {
      // Only an array reaches the delegate; null, an object or a scalar is skipped and replaced by
      // an empty instance of the declared collection type.
      if (in.peek() == JsonToken.BEGIN_ARRAY) {
        return super.read(in);
      } else {
        in.skipValue();
        return fallbackSupplier.get();
      }
    }

    @Override
    public Collection<E> read(JsonReader in) throws IOException {
      return readCollection(in);
    }
  }

  static class BooleanTypeAdapter extends DelegatingTypeAdapter<Boolean> {
    BooleanTypeAdapter(TypeAdapter delegate) {
      super(delegate);
    }

    public Boolean readBoolean(JsonReader in) throws IOException {
      Boolean result;
      try {
        // A delegate failure, such as an object where a boolean was expected, is caught and the
        // value skipped so the reader stays in step. Both a failure and a null from the delegate
        // give false.
        result = super.read(in);
      } catch (RuntimeException ignored) {
        result = null;
        in.skipValue();
      }
      return result != null ? result : false;
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
      return readBoolean(in);
    }
  }

  static class NumberTypeAdapter extends DelegatingTypeAdapter<Number> {
    private final Number defaultNumber;

    NumberTypeAdapter(TypeAdapter<?> delegate, Number defaultNumber) {
      super(delegate);
      this.defaultNumber = defaultNumber;
    }

    public Number readNumber(JsonReader in) throws IOException {
      Number result;

      try {
        // A non-numeric string such as "abc" for an int field fails in the delegate, is skipped,
        // and reads as 0; JSON null also ends as the default.
        result = super.read(in);
      } catch (RuntimeException ignored) {
        result = null;
        in.skipValue();
      }
      return result != null ? result : defaultNumber;
    }

    @Override
    public Number read(JsonReader in) throws IOException {
      return readNumber(in);
    }
  }

  static class StringTypeAdapter extends DelegatingTypeAdapter<String> {
    StringTypeAdapter(TypeAdapter delegate) {
      super(delegate);
    }

    public String readString(JsonReader in) throws IOException {
      String result;
      try {
        // Gson's string adapter already turns numbers and booleans into text, so mainly objects
        // and arrays fail here; those and null read as "".
        result = super.read(in);
      } catch (RuntimeException ignored) {
        in.skipValue();
        result = null;
      }

      return result != null ? result : "";
    }

    @Override
    public String read(JsonReader in) throws IOException {
      return readString(in);
    }
  }

  static class DelegatingTypeAdapter<T> extends TypeAdapter<T> {
    private final TypeAdapter<T> delegate;

    DelegatingTypeAdapter(TypeAdapter<?> delegate) {
      // Unchecked, but the factory always pairs a wrapper with the delegate for the same type
      // token.
      this.delegate = (TypeAdapter<T>) delegate;
    }

    @Override
    public T read(JsonReader in) throws IOException {
      return delegate.read(in);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
      delegate.write(out, value);
    }
  }

  static class LenientTypeAdapterFactory implements TypeAdapterFactory {
    private static Object newInstanceOf(TypeToken<?> type) {
      // construct() builds a new object on each call, so every fallback is a separate empty
      // instance.
      return constructors.get(type).construct();
    }

    private static Object newInstanceFor(TypeToken<?> type) {
      return constructors.get(type).construct();
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // getRawType erases generics, turning List<String> into List; the full Type is kept to
      // recognise generic arrays.
      Class<? super T> rawType = type.getRawType();
      Type rawTypeAnnotated = type.getType();

      if (rawType == String.class) {
        // getDelegateAdapter skips this factory and returns the adapter Gson would use without it,
        // so the wrapper never wraps itself.
        return (TypeAdapter<T>) new StringTypeAdapter(
            gson.getDelegateAdapter(this, type));
      } else if (Collection.class.isAssignableFrom(rawType)) {
        return (TypeAdapter<T>) new CollectionTypeAdapter(
            gson.getDelegateAdapter(this, type),
            () -> newInstanceFor(type));
      } else if (Map.class.isAssignableFrom(rawType)) {
        return (TypeAdapter<T>) new MapTypeAdapter(
            gson.getDelegateAdapter(this, type),
            () -> newInstanceOf(type));
      } else if (rawType == boolean.class || rawType == Boolean.class) {
        return (TypeAdapter<T>) new BooleanTypeAdapter(
            gson.getDelegateAdapter(this, type));
      } else {
        // Numbers are matched by exact class through numberDefaults, after the boolean check and
        // before the char check.
        Number defaultNumber = defaultNumberFor(rawType);
        if (defaultNumber != null) {
          return (TypeAdapter<T>) new NumberTypeAdapter(
              gson.getDelegateAdapter(this, type),
              defaultNumber);
        } else if (rawType == char.class || rawType == Character.class) {
          return (TypeAdapter<T>) new CharacterTypeAdapter(
              gson.getDelegateAdapter(this, type),
              gson.getAdapter(String.class));
        } else {
          // Arrays are recognised both as array classes such as int[] and as generic array types
          // such as T[]. The component's raw class sizes the empty fallback.
          if (rawTypeAnnotated instanceof GenericArrayType
              || (rawTypeAnnotated instanceof Class && ((Class<?>) rawTypeAnnotated).isArray())) {
            return (TypeAdapter<T>) new ArrayTypeAdapter(
                gson.getDelegateAdapter(this, type),
                $Gson$Types.getRawType($Gson$Types.getArrayComponentType(rawTypeAnnotated)));
          }
          // Other types are left to the remaining adapter factories
          return null;
        }
      }
    }
  }
}
