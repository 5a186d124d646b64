/*
 * Profile screen that shows the user's cached details from Session immediately, then fetches
 * profile.php and shows them again once the reply is saved. A photo change goes camera or gallery,
 * then the crop screen, then a worker thread that shrinks and Base64-encodes the image, and
 * finally an upload from the main thread. A level change fetches levels.php, shows a single-choice
 * dialog and posts the chosen id back to profile.php. The three result launchers are field
 * initializers because registration has to happen before the fragment is created, and cameraUri
 * carries the capture file from openCamera to the camera callback.
 */
package com.jallatec.smartaiedu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import net.jallatec.ourapps.OurAppsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    /**
     * Size limit handed to ImageUtil.toSmallJpeg so the uploaded photo is shrunk before encoding.
     */
    private static final int MAX_PHOTO_SIDE = 800;

    private View avatar;
    private TextView textName;
    private TextView textPhone;
    private TextView textLevel;
    private TextView textPoints;
    private ViewGroup profileMenu;
    private ViewGroup sections;
    /**
     * Set in openCamera just before the camera launches, then read back in the takePhoto callback
     * so the crop screen gets the same file.
     */
    private Uri cameraUri;

    /**
     * A null uri means the picker was cancelled. photoCrop is qualified with this because it is
     * declared further down, and a bare name inside this initializer would be an illegal forward
     * reference.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) this.photoCrop.launch(uri);
            });

    /** Lets the user crop the photo before it is uploaded. */
    private final ActivityResultLauncher<Uri> photoCrop =
            registerForActivityResult(new PhotoCropActivity.Contract(), uri -> {
                if (uri != null) uploadPhoto(uri);
            });

    /**
     * TakePicture writes into the given uri and reports only success or failure, so the crop
     * screen is fed the stored cameraUri rather than a returned one.
     */
    private final ActivityResultLauncher<Uri> takePhoto =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), taken -> {
                if (taken && cameraUri != null) photoCrop.launch(cameraUri);
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        avatar = root.findViewById(R.id.avatar);
        textName = root.findViewById(R.id.textName);
        textPhone = root.findViewById(R.id.textPhone);
        textLevel = root.findViewById(R.id.textLevel);
        textPoints = root.findViewById(R.id.textPoints);

        avatar.setOnClickListener(v -> choosePhotoSource());
        root.findViewById(R.id.buttonChangePhoto).setOnClickListener(v -> choosePhotoSource());
        root.findViewById(R.id.buttonSubscription).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SubscriptionActivity.class)));
        root.findViewById(R.id.buttonResults).setOnClickListener(v -> openScores(false));
        root.findViewById(R.id.buttonLeaderboard).setOnClickListener(v -> openScores(true));
        // Bookmarks reuse the practice screen, filtered through the query extra and titled with
        // the bookmarks label.
        root.findViewById(R.id.buttonBookmarks).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), PracticeActivity.class)
                        .putExtra("query", "bookmarks=1")
                        .putExtra("title", getString(R.string.action_bookmarks))));
        root.findViewById(R.id.buttonChangeLevel).setOnClickListener(v -> chooseLevel());
        root.findViewById(R.id.buttonOurApps).setOnClickListener(v ->
                OurAppsActivity.start(requireContext()));
        root.findViewById(R.id.buttonLogout).setOnClickListener(v -> LoginActivity.logout(requireContext()));
        // Deleting the account goes through the OTP screen with the delete purpose, and the send
        // flag set to true.
        root.findViewById(R.id.buttonDeleteAccount).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), OtpActivity.class)
                        .putExtra("purpose", "delete")
                        .putExtra("send", true)));
        profileMenu = root.findViewById(R.id.profileMenu);
        sections = root.findViewById(R.id.profileSections);
        Tile.decorateMenu(profileMenu, 38);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        playEntrance();
    }

    /**
     * While hidden, nothing is fetched; onHiddenChanged does the refresh once the fragment is
     * shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // isHidden covers fragments switched with show and hide, where onResume still runs for
        // hidden ones.
        if (!isHidden()) refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
            playEntrance();
        }
    }

    private void playEntrance() {
        Motion.rise(sections);
        Motion.popMenu(profileMenu, 200L);
    }

    /**
     * Cached values are drawn first so the screen is never blank, and the network reply replaces
     * them when it arrives.
     */
    private void refresh() {
        showUser();
        Api.get(requireContext(), "profile.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                saveUser(json);
            }

            @Override
            public void onError(String message) {
                // Errors are ignored; the cached values shown above stay.
            }
        });
    }

    /**
     * The reply can arrive after the fragment is detached, when requireContext would throw, so
     * nothing is saved or shown then. A reply without a data object is also ignored.
     */
    private void saveUser(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        if (!isAdded() || data == null) return;
        Session.saveUser(requireContext(), data.optJSONObject("user"));
        showUser();
    }

    /**
     * Every value is read back from Session, so calling this after Session.saveUser shows the new
     * data. The host header is refreshed only when the host is MainActivity.
     */
    private void showUser() {
        Context context = requireContext();
        Avatar.bind(avatar);
        textName.setText(Session.name(context));
        textPhone.setText(Session.email(context) + " • " + Session.phone(context));
        textLevel.setText("লেভেল: " + Session.levelName(context));
        textPoints.setText("মোট পয়েন্ট: " + Session.points(context));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showHeader();
        }
    }

    /** Offer a camera shot or a gallery pick, then hand it to the crop screen. */
    private void choosePhotoSource() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.action_change_photo)
                .setItems(new String[]{getString(R.string.ai_attach_camera),
                                getString(R.string.ai_attach_gallery)},
                        (dialog, which) -> {
                            // Item 0 is the camera entry and any other index opens the gallery
                            // picker, matching the order of the two strings above.
                            if (which == 0) openCamera();
                            else pickImage.launch("image/*");
                        })
                .show();
    }

    /**
     * The same cache file name is reused, so each new shot overwrites the last one. The authority,
     * built as package name plus ".files", must match a FileProvider declared by the app or
     * getUriForFile fails.
     */
    private void openCamera() {
        File photo = new File(requireContext().getCacheDir(), "profile_photo.jpg");
        cameraUri = FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".files", photo);
        try {
            takePhoto.launch(cameraUri);
        } catch (ActivityNotFoundException e) {
            showError("এই ফোনে ক্যামেরা অ্যাপ পাওয়া যায়নি");
        }
    }

    /** Shrink the chosen photo on a worker thread, then upload it. */
    private void uploadPhoto(Uri source) {
        Context app = requireContext().getApplicationContext();
        Toast.makeText(app, "ছবি আপলোড হচ্ছে…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            JSONObject body;
            try {
                byte[] bytes = ImageUtil.toSmallJpeg(app, source, MAX_PHOTO_SIDE);
                body = new JSONObject().put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));
            } catch (IOException | JSONException | RuntimeException e) {
                body = null;
            }
            // body is assigned in two branches and so is not effectively final; this copy lets the
            // posted lambda capture it.
            JSONObject ready = body;
            // The upload is started from the main looper so the Api callbacks and toasts run on
            // the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ready == null) {
                    Toast.makeText(app, "ছবিটি খোলা যায়নি", Toast.LENGTH_LONG).show();
                    return;
                }
                Api.post(app, "profile_photo.php", ready, new Api.Callback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        Toast.makeText(app, json.optString("message"), Toast.LENGTH_SHORT).show();
                        JSONObject data = json.optJSONObject("data");
                        // The user is saved even if the fragment is gone, but redrawn only while
                        // it is added.
                        if (data != null) Session.saveUser(app, data.optJSONObject("user"));
                        if (isAdded()) showUser();
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(app, message, Toast.LENGTH_LONG).show();
                    }
                });
            });
        }).start();
    }

    private void openScores(boolean leaderboard) {
        startActivity(new Intent(requireContext(), ScoresActivity.class)
                .putExtra("leaderboard", leaderboard));
    }

    /**
     * Example: with levels [{id:3},{id:5}] and a session level of 5, the loop sets selected to 1
     * and that row starts checked. If no id matches, selected stays -1 and no row is checked.
     */
    private void chooseLevel() {
        Api.get(requireContext(), "levels.php", new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (!isAdded()) return;
                // A missing data array quietly shows no dialog.
                JSONArray levels = json.optJSONArray("data");
                if (levels == null) return;
                String[] names = new String[levels.length()];
                int selected = -1;
                for (int index = 0; index < levels.length(); index++) {
                    JSONObject level = levels.optJSONObject(index);
                    names[index] = level.optString("name");
                    if (level.optInt("id") == Session.levelId(requireContext())) selected = index;
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.action_change_level)
                        .setSingleChoiceItems(names, selected, (dialog, which) -> {
                            dialog.dismiss();
                            // which indexes levels directly, because names was filled in the same
                            // order.
                            saveLevel(levels.optJSONObject(which).optInt("id"));
                        })
                        .setNegativeButton("বাতিল", null)
                        .show();
            }

            @Override
            public void onError(String message) {
                showError(message);
            }
        });
    }

    /**
     * The current name is sent along with level_id. Both keys are fixed strings, so a
     * JSONException here would mean a broken invariant, and it is rethrown unchecked.
     */
    private void saveLevel(int levelId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("name", Session.name(requireContext()));
            payload.put("level_id", levelId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Api.post(requireContext(), "profile.php", payload, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                // saveUser does its own isAdded check; only the toast needs one here.
                saveUser(json);
                if (isAdded()) {
                    Toast.makeText(requireContext(), json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                showError(message);
            }
        });
    }

    /**
     * Error callbacks may arrive after detach, when requireContext would throw.
     */
    private void showError(String message) {
        if (isAdded()) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
