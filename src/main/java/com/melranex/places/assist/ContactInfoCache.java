/*
 * Process-wide contact lookup cache built on BaseContactInfoCache. It supplies the number id
 * through PhNoUtils and builds ContactInfo records through getInfoObject. The other base-class
 * hooks are empty, and getObservers returns null.
 */
package com.melranex.places.assist;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.dexetra.contactInfoCache.BaseContactInfoCache;
import com.dexetra.contactInfoCache.CInfo;
import com.dexetra.phnoutils.PhNoUtils;

import java.util.List;

public class ContactInfoCache extends BaseContactInfoCache<ContactInfoCache.ContactInfo> {

    PhNoUtils mPhNoUtils = PhNoUtils.getInstance();

    private ContactInfoCache(Context context, Handler handler) {
        super(context, handler, false);
    }

    private static ContactInfoCache instance;

    /**
     * Created lazily on the first call with the application context, so the singleton holds no
     * Activity; its Handler is bound to the looper of that first caller.
     */
    public static ContactInfoCache getInstance(Context context) {
        if (instance == null) {
            instance = new ContactInfoCache(context.getApplicationContext(), new Handler());
        }
        return instance;
    }

    @Override
    protected long getNumId(String phone) {
        return mPhNoUtils.getNumId(phone);
    }

    @Override
    protected ContactInfo getInfoObject(long contact_id, String name, long phoneUri, String phoneNumber, String lookUp, boolean isStarred, int type, String typeLabel, long raw_contact_id, String number) {
        return new ContactInfo(contact_id, name, phoneUri, phoneNumber, lookUp, isStarred, type, typeLabel, raw_contact_id, number);
    }

    @Override
    protected void addData(long num_id, ContactInfo contactInfo) {
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onChangeUriContent(Uri uri) {

    }

    @Override
    protected List<CICContentObesrver> getObservers() {
        return null;
    }

    /**
     * Inner, non-static class with a private constructor, so instances are created only by the
     * cache through getInfoObject.
     */
    public class ContactInfo extends CInfo {
        private ContactInfo(long contact_id, String name, long phoneUri, String phoneNumber, String lookUp, boolean isStarred, int type, String typeLabel, long raw_contact_id, String number) {
            super(contact_id, name, phoneUri, phoneNumber, lookUp, isStarred, type, typeLabel, raw_contact_id, number);
        }
    }

}
