/*
 * Lists device contacts that have a non-empty display name and a phone number, narrowed by a
 * search box. Loader 0 is started only after the contacts permission request made in
 * onActivityCreated succeeds. onCreateLoader builds the CursorLoader query, and onLoadFinished
 * hands each result cursor to a RecyclerViewSimpleCursorAdapter that shows the display name. Text
 * typed into the search field is stored in mSearchString, which onCreateLoader reads, and loader 0
 * is restarted so the list is queried again under the new filter. onLoadFinished uses the recycler
 * found in onCreateView, which runs before onActivityCreated starts the loader.
 */
package com.cyrabex.gametools.fragment;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrabex.gametools.R;
import com.cyrabex.gametools.adapter.RecyclerViewSimpleCursorAdapter;
import com.cyrabex.tools.LassePermission;

import java.util.ArrayList;

public class ContactsListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public interface OnContactSelectedListener{
        void onContactNameSelected(long contactId);
        void onContactNumberSelected(String phoneNumber,String name);
    }

    /**
     * Name column used in both the projection and the selection: DISPLAY_NAME_PRIMARY from
     * Honeycomb on, DISPLAY_NAME before.
     */
    private static String DISPLAY_NAME_COMPAT = ContactsContract.Contacts.DISPLAY_NAME;

    static {
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            DISPLAY_NAME_COMPAT = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
        }
        else {
            DISPLAY_NAME_COMPAT = ContactsContract.Contacts.DISPLAY_NAME;
        }
    }

    /**
     * Four columns are fetched per contact; of these the adapter binds only DISPLAY_NAME, as set
     * up in onLoadFinished.
     */
    private static final String[] CONTACTS_SUMMARY_PROJECTION
            = new String[] {
            ContactsContract.Contacts._ID,
            DISPLAY_NAME_COMPAT,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.LOOKUP_KEY,
    };

    private OnContactSelectedListener mContactsListener;
    private RecyclerViewSimpleCursorAdapter mAdapter;
    /**
     * Current filter text, or null for no filter; empty text is stored as null so that the two
     * mean the same.
     */
    private String mSearchString = null;
    private RecyclerView contactRecycler;

    private View mFragment;
    private EditText mEtSearch;

    public ContactsListFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragment = inflater.inflate(R.layout.fragment_contacts_list,container,false);
        contactRecycler = mFragment.findViewById(R.id.contactRecycler);
        mEtSearch = mFragment.findViewById(R.id.et_search);
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "a" stores "a" and restarts the query; deleting it leaves empty
                // text, which becomes null and differs from "a", so the full list is queried
                // again. Repeating the current value, or empty text after empty text, returns
                // early and sends no query.
                String newFilter = s.toString();
                newFilter = !TextUtils.isEmpty(newFilter) ? newFilter : null;
                if (mSearchString == null && newFilter == null) {
                    return;
                }
                if (mSearchString != null && mSearchString.equals(newFilter)) {
                    return;
                }
                mSearchString = newFilter;
                // Uses the same id 0 as initLoader, so the running query is replaced rather than a
                // second one being started. Without the contacts permission there is none to replace.
                if (getLoaderManager().getLoader(0) != null) {
                    getLoaderManager().restartLoader(0, null, ContactsListFragment.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits for this callback, and it starts only when isSuccess is true.
        LassePermission.getPermission(getActivity(), new String[]{
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
        }, new LassePermission.PermissionListener() {
            @Override
            public void onRequestResult(boolean isSuccess, ArrayList<String> deniedPermissions) {
                // Runs whether or not the permissions were granted; a denial leaves the list
                // empty, and searches then do nothing.
                setHasOptionsMenu(true);
                if (isSuccess) {
                    getLoaderManager().initLoader(0, null, ContactsListFragment.this);
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contentUri;
        if (mSearchString != null) {
            // Is there an active search query ?
            contentUri = Uri.withAppendedPath(
                    ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchString));
        } else {
            contentUri = ContactsContract.Contacts.CONTENT_URI;
        }
        // Keeps only contacts with a non-null, non-empty name and a phone number; with a filter
        // URI this narrows the provider's matches further.
        final String selection = "((" + DISPLAY_NAME_COMPAT + " NOTNULL) AND ("
                + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + DISPLAY_NAME_COMPAT + " != '' ))";
        // Sorts by DISPLAY_NAME in the locale's collation order, ascending.
        return new CursorLoader(
                getActivity(),
                contentUri,
                CONTACTS_SUMMARY_PROJECTION,
                selection,
                null,
                ContactsContract.Contacts.DISPLAY_NAME
                        + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The first finished load creates the adapter and the layout manager and binds
        // DISPLAY_NAME to R.id.display_name; every later load, such as one after a search, only
        // swaps the cursor.
        if (mAdapter == null){
            int[] viewIds = {R.id.display_name};
            String[] columns = {ContactsContract.Contacts.DISPLAY_NAME};
            mAdapter = new RecyclerViewSimpleCursorAdapter(R.layout.list_item_contacts,
                    data,columns,viewIds,true);
            contactRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            contactRecycler.setAdapter(mAdapter);
            mAdapter.changeCursor(data);
        }else{
            mAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is being released, so the adapter gets null in its place.
        mAdapter.changeCursor(null);
    }
}
