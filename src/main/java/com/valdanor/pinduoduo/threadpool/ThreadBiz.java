/*
 * Defines top-level thread business groups, each with a short name, and makes them Parcelable so a
 * group crosses a Parcel as one int. writeToParcel writes the ordinal and CREATOR maps that int
 * back through values(), so writer and reader depend on the same constant order.
 */
package com.valdanor.pinduoduo.threadpool;

import android.os.Parcel;
import android.os.Parcelable;

public enum ThreadBiz implements Parcelable {
    AVSDK("AV"),
    Live("Live"),
    Moore("Moore"),
    Sagera("Sagera"),
    PXQ("PXQ"),
    CS("CS"),
    Chat("Chat"),
    Search("Search"),
    Network("NW"),
    Effect("Effect"),
    Goods("Goods"),
    PddUI("PddUI"),
    BS("BS"),
    Uno("Uno"),
    Lego("Lego"),
    SECURE("SECURE"),
    Mall("Mall"),
    Wallet("Wallet"),
    Home("Home"),
    Comment("Comment"),
    Checkout("Checkout"),
    Login("Login"),
    HX("HX"),
    BC("BC"),
    Almighty("Almighty"),
    ACT("ACT"),
    Popup("Popup"),
    Startup("Startup"),
    Subjects("Subjects"),
    Image("Image"),
    DNS("DNS"),
    Personal("Personal"),
    Upgrade("Upgrade"),
    Papm("Papm"),
    Album("Album"),
    Tool("Tool"),
    Order("Order"),
    Map("Map"),
    Elfin("Elfin"),
    Router("Router"),
    STG("STG"),
    Kenit("Kenit"),
    FAS("FAS"),
    HTJ("HTJ"),
    PDC("PDC"),
    PA("PA"),
    Meco("Meco"),
    SA("SA"),
    Bridge("Bridge"),
    Test("Test"),
    IME("IME"),
    Reserved("RV");
    
    // Instances are parcelled by their ordinal
    public static final Parcelable.Creator<ThreadBiz> CREATOR = new Parcelable.Creator<ThreadBiz>() {
        public ThreadBiz fromParcel(Parcel in) {
            // An int of 0 reads back as AVSDK and 51 as Reserved; any value outside 0 to 51 throws
            // ArrayIndexOutOfBoundsException, and inserting or reordering constants changes which
            // group a given int means.
            return ThreadBiz.values()[in.readInt()];
        }

        public ThreadBiz[] createArray(int size) {
            return new ThreadBiz[size];
        }

        @Override
        public ThreadBiz createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public ThreadBiz[] newArray(int size) {
            return createArray(size);
        }
    };
    /**
     * Short label, which can differ from the constant name, e.g. Network has "NW" and Reserved has
     * "RV"; it is not written to the parcel.
     */
    private final String shortName;

    ThreadBiz(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getShortName() {
        return this.shortName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
