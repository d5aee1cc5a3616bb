// Stand-in for the AIR runtime's Java API (com.adobe.fre): a value passed between ActionScript and
// Java. Reading it as the wrong type throws, as the runtime does.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public String getAsString() throws Exception {
        return (String) as(String.class);
    }

    public int getAsInt() throws Exception {
        return ((Number) as(Number.class)).intValue();
    }

    public double getAsDouble() throws Exception {
        return ((Number) as(Number.class)).doubleValue();
    }

    public boolean getAsBool() throws Exception {
        return (Boolean) as(Boolean.class);
    }

    private Object as(Class<?> type) throws Exception {
        if (!type.isInstance(value)) throw new IllegalStateException("FREObject is not a " + type.getSimpleName());
        return value;
    }
}
