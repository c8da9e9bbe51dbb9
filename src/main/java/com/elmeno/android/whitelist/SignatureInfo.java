/*
 * Holds a version, package name, signature and md5 value that travel through an Android Parcel.
 * The constructor and CREATOR read the four fields in the same order that writeToParcel writes
 * them. Equality and hashing look only at package name and signature.
 */
package com.elmeno.android.whitelist;

import android.os.Parcel;
import android.os.Parcelable;

public class SignatureInfo implements Parcelable
{
    private int version;
    private String packageName;
    private String signature;
    private String md5;

    public SignatureInfo(Parcel in)
    {
        readFromParcel(in);

    }

    /**
     * Reads one int and then three strings. The order must match writeToParcel exactly, or the
     * values land in the wrong fields.
     */
    private void readFromParcel(Parcel in)
    {
        version = in.readInt();
        packageName = in.readString();
        signature = in.readString();
        md5 = in.readString();
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getSignature()
    {
        return signature;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(version);
        dest.writeString(packageName);
        dest.writeString(signature);
        dest.writeString(md5);
    }

    @Override
    public boolean equals(Object o)
    {

        // Two objects match when the other object's package name and signature equal this one's,
        // whatever their version and md5. A null field in the other object throws inside the try,
        // the exception is swallowed, and the result falls back to identity comparison.
        if (o instanceof SignatureInfo) {
            SignatureInfo info = (SignatureInfo)o;

            String packagename = info.getPackageName();
            String sig = info.getSignature();
            try{
                if (packagename.equals(packageName) && sig.equals(signature) ) {

                    return true;

                }
            }catch (Exception e) {
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        // Matches equals: null fields fall back to identity.
        if (packageName == null || signature == null) {
            return super.hashCode();
        }
        // Combines only the two fields that equals compares. For example, field hashes 5 and 7
        // give 31*5+7 = 162.
        return 31 * packageName.hashCode() + signature.hashCode();
    }

    public static final Parcelable.Creator<SignatureInfo> CREATOR = new Parcelable.Creator<SignatureInfo>()
    {
        @Override
        public SignatureInfo createFromParcel(Parcel in)
        {
            return new SignatureInfo(in);
        }

        @Override
        public SignatureInfo[] newArray(int size)
        {
            return new SignatureInfo[size];
        }
    };
}
