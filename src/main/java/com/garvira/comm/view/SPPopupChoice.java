/*
 * Single-choice list popups: either a plain list that reports the picked index and label, or a
 * file browser that opens one dialog per directory level. The browser lists the current directory
 * into mItems, skipping hidden and unreadable entries, wrapping directory names in brackets and
 * filtering files by suffix or wildcard, sorted with "[..]" first below the root. Picking an item
 * closes the dialog, and onClosePopup then either reports the file's absolute path or opens a new
 * SPPopupChoice for the chosen directory, carrying root, suffixes and callback forward. A root of
 * "/" offers internal storage and the SD card as the first choice.
 */
package com.garvira.comm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.mobile.emm.base.util.UriUtils;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPPopupChoice extends SPPopup {

    public interface SPChoiceCallback {
        void OnPopupChoicedIndex(int index, CharSequence selected);
    }

    /**
     * Both directories stay null for a plain list, which tells onClosePopup to report the index
     * and label only.
     */
    private String mRootDir = null;
    private String mCurrentDir = null;
    private String[] mSuffixes = null;

    private SPChoiceCallback mCallback;
    private CharSequence[] mItems;

    protected SPPopupChoice(SPChoiceCallback callback) {
        // No closed listener, so close goes straight to onClosePopup.
        super(null);

        mCallback = callback;
    }

    public static SPPopupChoice singleChoice(Context context, CharSequence title,
                                             CharSequence[] items, int selectedIndex,
                                             SPChoiceCallback callback) {

        SPPopupChoice choice = new SPPopupChoice(callback);
        choice.mItems = items;
        // The list is added to the returned builder with this popup as its listener, so tapping
        // item 2 reaches onClick with which 2; the cancel button gives -2, which onClosePopup's
        // range check ignores.
        AlertDialog.Builder builder = choice.build(context, title, null, null, null, "取消", null);
        builder.setSingleChoiceItems(items, selectedIndex, choice);
        builder.show();

        return choice;
    }

    public static SPPopupChoice choiceFile(Context context, String[] suffixes, SPChoiceCallback callback) {
        SPPopupChoice choice = new SPPopupChoice(callback);
        // A null root starts at the SD card path, or at "/" when an external card is present; the
        // root also serves as the dialog title.
        choice.listSubFiles(null, null, suffixes);

        AlertDialog.Builder builder = choice.build(context, choice.mRootDir, null, null, null, "取消", null);
        builder.setSingleChoiceItems(choice.mItems, 0, choice);
        builder.show();

        return choice;
    }

    private void listSubFiles(String rootDir, String currentDir, String[] suffixes) {
        mSuffixes = suffixes;

        if (TextUtils.isEmpty(rootDir) || rootDir.equals("/")) {
            // With an external SD card, start at "/" to choose the storage first
            String sdcardExt = SPFileUtil.getExtSdCardPath(null);
            mRootDir = sdcardExt == null ? SPFileUtil.getSdCardPath() : "/";
        } else {
            mRootDir = rootDir;
        }

        // An empty current directory means the listing starts at the root.
        mCurrentDir = TextUtils.isEmpty(currentDir) ? mRootDir : currentDir;

        if (mCurrentDir.equals("/")) {
            mItems = new String[]{"[内部存储]", "[SD 卡]"};
        } else {
            List<String> list = new ArrayList<String>();
            File[] files = UriUtils.newFile(mCurrentDir).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(".") || !f.canRead()) continue;
                    if (f.isDirectory()) {
                        list.add("[" + f.getName() + "]");
                    } else if (f.isFile()) {
                        // With no suffixes every readable file is listed; otherwise a file is
                        // added once, at the first suffix matched by ending or by wildcard.
                        if (mSuffixes == null || mSuffixes.length <= 0) {
                            list.add(f.getName());
                        } else {
                            for (int i = 0; i < mSuffixes.length; i++) {
                                if (f.getName().endsWith(mSuffixes[i])
                                        || SPStringUtil.wildcardMatches(f.getName(), mSuffixes[i])) {
                                    list.add(f.getName());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Sorting is plain string order, so '[' falls between upper and lower case, e.g.
            // "Zeta.txt" < "[docs]" < "alpha.txt"; "[..]" is inserted after sorting so it stays
            // first.
            Collections.sort(list);
            if (!mRootDir.equals(mCurrentDir)) list.add(0, "[..]");
            mItems = list.toArray(new String[list.size()]);
        }
    }

    @Override
    protected void onClosePopup(int which) {
        // Button codes are negative and fail the index range check, so cancelling never calls the
        // callback.
        if (mItems == null || which < 0 || which >= mItems.length || mCallback == null)
            return;

        if (TextUtils.isEmpty(mRootDir) || TextUtils.isEmpty(mCurrentDir)) {
            // just return for indices.
            mCallback.OnPopupChoicedIndex(which, mItems[which]);
            return;
        }

        String item = mItems[which].toString();
        File selectFile;
        // Brackets are stripped to build a path; "[..]" and the storage labels are then matched by
        // name in the checks below.
        if (item.startsWith("[") && item.endsWith("]")) {
            selectFile = UriUtils.newFile(mCurrentDir + '/' + item.substring(1, item.length() - 1));
        } else {
            selectFile = UriUtils.newFile(mCurrentDir + '/' + item);
        }

        if (selectFile.isFile()) {
            mCallback.OnPopupChoicedIndex(which, selectFile.getAbsolutePath());
        } else {
            String newDir = null;
            if (item.equals("[内部存储]")) {
                newDir = SPFileUtil.getSdCardPath();
            } else if (item.equals("[SD 卡]")) {
                newDir = SPFileUtil.getExtSdCardPath(null);
            } else if (item.equals("[..]")) {
                // At either storage root, "[..]" goes back to the browse root instead of the
                // filesystem parent.
                if (mCurrentDir.equals(SPFileUtil.getSdCardPath()) || mCurrentDir.equals(SPFileUtil.getExtSdCardPath(null))) {
                    newDir = mRootDir;
                } else {
                    File parent = UriUtils.newFile(mCurrentDir);
                    newDir = parent.getParent();
                }
            } else if (selectFile.isDirectory()) {
                newDir = selectFile.getAbsolutePath();
            }

            if (newDir != null) {
                // Each level is a new popup sharing root, suffixes and callback, built on the
                // closed dialog's context with the new directory as title.
                SPPopupChoice choice = new SPPopupChoice(mCallback);
                choice.listSubFiles(mRootDir, newDir, mSuffixes);
                AlertDialog.Builder builder = choice.build(mDialog.getContext(), newDir, null, null, null, "取消", null);
                builder.setSingleChoiceItems(choice.mItems, 0, choice);
                builder.show();
            }
        }
    }
}
