/*
 * Packs a view's type, position and size into a Parcel and rebuilds it from one.
 */
package com.valdanor.pinduoduo.drag;

import android.os.Parcel;
import android.os.Parcelable;

public class EasyTransitionOptions {
    private static final String TAG = "EasyTransitionOptions";

    public static class ViewAttrs implements Parcelable {
        /**
         * Creator required by Parcelable; createFromParcel and newArray just delegate to the typed
         * helpers that build a ViewAttrs from the parcel or an empty array.
         */
        public static final Parcelable.Creator<ViewAttrs> CREATOR = new Parcelable.Creator() {
            public ViewAttrs createViewAttrs(Parcel parcel) {
                return new ViewAttrs(parcel);
            }
            public ViewAttrs[] createViewAttrsArray(int i) {
                return new ViewAttrs[i];
            }
            
            @Override
            public Object createFromParcel(Parcel parcel) {
                return createViewAttrs(parcel);
            }

            @Override
            public Object[] newArray(int i) {
                return createViewAttrsArray(i);
            }
        };
        public int viewType;
        public float x;
        public float y;
        public float width;
        public float height;

        /**
         * Zero: the parcel carries no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, an int then four floats;
         * changing one side alone scrambles the values.
         */
        protected ViewAttrs(Parcel parcel) {
            this.viewType = parcel.readInt();
            this.x = parcel.readFloat();
            this.y = parcel.readFloat();
            this.width = parcel.readFloat();
            this.height = parcel.readFloat();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.viewType);
            parcel.writeFloat(this.x);
            parcel.writeFloat(this.y);
            parcel.writeFloat(this.width);
            parcel.writeFloat(this.height);
        }
    }
}
