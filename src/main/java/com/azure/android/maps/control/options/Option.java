/*
 * Holds one named property with a value of any type and can travel through an Android Parcel. The
 * value counts as null, as an Expression or as a plain value, and getValue and getExpression each
 * return it only for the matching kind. Parceling writes the name, then the value's class name,
 * then the value, and the Parcel constructor reads them back in that order.
 */
package com.azure.android.maps.control.options;

import android.os.Parcel;
import android.os.Parcelable;

import com.azure.android.core.logging.ClientLogger;

public class Option<T> implements Parcelable {

    public static final ClientLogger logger = new ClientLogger(Option.class);
    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    public final String name;
    public final T value;

    public Option(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The class name read here picks the class loader for readValue; if that class cannot be
     * found, the value stays null and a warning is logged.
     */
    public Option(Parcel in) {
        name = in.readString();
        T value = null;
        String className = in.readString();
        try {
            //noinspection unchecked
            value = (T) in.readValue(Class.forName(className).getClassLoader());
        } catch (ClassNotFoundException | ClassCastException e) {
            logger.logThrowableAsWarning(e);
        }
        this.value = value;
    }

    /**
     * Returns null both when the value is null and when it is an Expression.
     */
    public T getValue() {
        if (isValue()) {
            return value;
        } else {
            return null;
        }
    }

    public T getExpression() {
        if (isExpression()) {
            return value;
        } else {
            return null;
        }
    }

    public boolean isNull() {
        return value == null;
    }

    /**
     * Exactly one of isNull, isValue and isExpression is true for any value, since instanceof is
     * false for null.
     */
    public boolean isValue() {
        return !isNull() && !isExpression();
    }

    public boolean isExpression() {
        return value instanceof Expression;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The class name is read from the value; a null value is written with the Object class name.
        dest.writeString(value != null ? value.getClass().getName() : Object.class.getName());
        dest.writeValue(value);
    }
}
