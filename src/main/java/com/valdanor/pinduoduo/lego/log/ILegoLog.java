/*
 * Declares the logging contract the lego module writes through. An implementation must supply
 * twelve abstract methods: d, i, w and e, each in a plain form, a Throwable form and a
 * format-argument form. The doubled-letter defaults accept an extra legoType, ignore it and
 * forward to the matching single-letter method, so an implementation gets them without extra code.
 */
package com.valdanor.pinduoduo.lego.log;

public interface ILegoLog {

    default void dd(String legoType, String tag, String msg) {
        d(tag, msg);
    }

    default void ii(String legoType, String tag, String msg) {
        i(tag, msg);
    }

    default void ww(String legoType, String tag, String msg) {
        w(tag, msg);
    }

    default void ee(String legoType, String tag, String msg) {
        e(tag, msg);
    }


    /**
     * A Throwable argument picks this overload over the Object... one, because Java considers
     * varargs candidates last; ee("t", "x", "m", ex) therefore reaches e(tag, msg, tr) with ex as
     * tr.
     */
    default void dd(String legoType, String tag, String msg, Throwable tr) {
        d(tag, msg, tr);
    }

    default void ii(String legoType, String tag, String msg, Throwable tr) {
        i(tag, msg, tr);
    }

    default void ww(String legoType, String tag, String msg, Throwable tr) {
        w(tag, msg, tr);
    }

    default void ee(String legoType, String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }


    default void dd(String legoType, String tag, String msg, Object... args) {
        d(tag, msg, args);
    }

    default void ii(String legoType, String tag, String msg, Object... args) {
        i(tag, msg, args);
    }

    default void ww(String legoType, String tag, String msg, Object... args) {
        w(tag, msg, args);
    }

    default void ee(String legoType, String tag, String msg, Object... args) {
        e(tag, msg, args);
    }


    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);


    void d(String tag, String msg, Throwable tr);

    void e(String tag, String msg, Throwable tr);

    void i(String tag, String msg, Throwable tr);

    void w(String tag, String msg, Throwable tr);


    void d(String tag, String msg, Object... args);

    void e(String tag, String msg, Object... args);

    void i(String tag, String msg, Object... args);

    void w(String tag, String msg, Object... args);

    /**
     * The default does nothing, so an implementation that does not override it drops the info
     * string.
     */
    default void sendMessage(String info){}

}
