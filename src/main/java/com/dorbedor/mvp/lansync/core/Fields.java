package com.dorbedor.mvp.lansync.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** Lectura tipada de los valores de {@link StrictJson}: lo que no tiene la forma pedida es null o false. */
public final class Fields {

    private Fields() {
    }

    public static String string(Object value) {
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** Exactamente esas claves, ni una más ni una menos. */
    public static boolean hasExactKeys(Map<String, Object> object, String... keys) {
        return object != null && object.keySet().equals(new HashSet<>(Arrays.asList(keys)));
    }

    /** Un entero JSON dentro de [min, max], o null. */
    public static Long integer(Object value, long min, long max) {
        if (!(value instanceof Long)) {
            return null;
        }
        long number = (Long) value;
        return number < min || number > max ? null : number;
    }

    /** 64 hex minúsculas: un SHA-256. */
    public static boolean isHex64(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /** Texto para mostrar: de 1 a {@code max} unidades UTF-16 y sin caracteres de control. */
    public static boolean isDisplayText(String value, int max) {
        if (value == null || value.isEmpty() || value.length() > max) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
