/*
 * A chat screen that sends a typed question to the "ai_ask.php" endpoint through Api.post and
 * lists the replies, with an optional photo from the camera or the gallery. The question can carry
 * earlier turns as history. All chat state sits in ChatViewModel: the messages, the pending image
 * bytes and a waiting flag. Background work and network callbacks change only that state and then
 * call notifyChanged, which runs refresh while a view is attached. The adapter shows a fixed
 * welcome bubble at position 0, ahead of the stored messages.
 */
package com.jallatec.smartaiedu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AiFragment extends Fragment {

    /** ছবি এই আকারে নামিয়ে আনা হয় */
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * চ্যাট ও ছবি ViewModel এ রাখা হয়, যাতে ভিউ নতুন করে তৈরি হলেও থাকে।
     */
    public static class ChatViewModel extends ViewModel {
        /**
         * Turns in order, oldest first, holding both user questions and answers; the adapter reads
         * this same list object.
         */
        final List<Message> messages = new ArrayList<>();
        /**
         * JPEG bytes of the attachment waiting to be sent, or null when none is attached.
         */
        byte[] image;
        /**
         * True from the moment a question is sent until its callback arrives; while true, send
         * returns early and the button is disabled.
         */
        boolean waiting;
        /**
         * Set to refresh by the current view and cleared in onDestroyView, so it is null while no
         * view exists.
         */
        Runnable onChange;

        /**
         * Work that finishes after the view is gone still updates the fields, and the next
         * onCreateView's refresh then shows the result.
         */
        void notifyChanged() {
            if (onChange != null) {
                onChange.run();
            }
        }
    }

    static class Message {
        final boolean fromUser;
        final String text;

        Message(boolean fromUser, String text) {
            this.fromUser = fromUser;
            this.text = text;
        }
    }

    private ChatViewModel chat;
    private ChatAdapter adapter;
    private RecyclerView recycler;
    private EditText inputQuestion;
    private View buttonSend;
    private View textThinking;
    private View imagePanel;
    private ImageView imagePreview;

    /**
     * Kept across recreation because the TakePicture result reports only success, not where the
     * photo was written.
     */
    private Uri cameraUri;

    /**
     * Both launchers are registered as field initializers so registration happens before the
     * fragment is created, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    attach(uri);
                }
            });

    private final ActivityResultLauncher<Uri> takePhoto =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> {
                // success is false when the user backs out of the camera, so no stale file is
                // attached.
                if (success && cameraUri != null) {
                    attach(cameraUri);
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ai, container, false);

        chat = new ViewModelProvider(this).get(ChatViewModel.class);
        // A screen recreated while the camera is open gets back the URI that the photo is saved to.
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("cameraUri");

        recycler = root.findViewById(R.id.recycler);
        inputQuestion = root.findViewById(R.id.inputQuestion);
        buttonSend = root.findViewById(R.id.buttonSend);
        textThinking = root.findViewById(R.id.textThinking);
        imagePanel = root.findViewById(R.id.imagePanel);
        imagePreview = root.findViewById(R.id.imagePreview);

        // The adapter gets the ViewModel's own list, so messages added later show up after
        // notifyDataSetChanged without copying.
        adapter = new ChatAdapter(chat.messages, getString(R.string.ai_welcome));
        LinearLayoutManager layout = new LinearLayoutManager(requireContext());
        // Stacking from the end keeps a short chat pinned to the bottom, next to the input.
        layout.setStackFromEnd(true);
        recycler.setLayoutManager(layout);
        recycler.setAdapter(adapter);

        buttonSend.setOnClickListener(v -> send());
        root.findViewById(R.id.buttonAttach).setOnClickListener(v -> chooseImageSource());
        root.findViewById(R.id.buttonRemoveImage).setOnClickListener(v -> {
            chat.image = null;
            refresh();
        });

        // Registered after every view is found; the refresh that follows shows any state left by a
        // send or attach that finished while no view existed.
        chat.onChange = this::refresh;
        refresh();

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views go away so late callbacks do not touch detached views.
        chat.onChange = null;
        super.onDestroyView();
    }

    // ---------- ছবি ----------

    private void chooseImageSource() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ai_attach_title)
                .setItems(new String[]{
                                getString(R.string.ai_attach_camera),
                                getString(R.string.ai_attach_gallery)},
                        (dialog, which) -> {
                            // which is the index in the items array: 0 is the camera entry,
                            // anything else is the gallery.
                            if (which == 0) {
                                openCamera();
                            } else {
                                pickImage.launch("image/*");
                            }
                        })
                .show();
    }

    private void openCamera() {
        // Uses a fixed name, so each photo overwrites the last; this is harmless because attach
        // copies the result into bytes.
        File photo = new File(requireContext().getCacheDir(), "ai_photo.jpg");
        cameraUri = FileProvider.getUriForFile(requireContext(),
                requireContext().getPackageName() + ".files", photo);
        try {
            takePhoto.launch(cameraUri);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(),
                    "\u098f\u0987 \u09ab\u09cb\u09a8\u09c7 \u0995\u09cd\u09af\u09be\u09ae\u09c7\u09b0\u09be \u0985\u09cd\u09af\u09be\u09aa \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void attach(Uri uri) {
        // Only the application context and the ViewModel are captured, so the worker thread holds
        // no reference to the fragment or its views.
        Context appContext = requireContext().getApplicationContext();
        ChatViewModel c = chat;
        new Thread(() -> {
            byte[] bytes = null;
            try {
                // Any IOException or RuntimeException while shrinking leaves bytes null, and the
                // main thread then shows a failure toast.
                bytes = ImageUtil.toSmallJpeg(appContext, uri, MAX_IMAGE_SIDE);
            } catch (IOException | RuntimeException ignored) {
            }
            byte[] result = bytes;
            // The ViewModel is only touched on the main thread, the same thread refresh and send
            // use.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (result == null) {
                    Toast.makeText(appContext,
                            "\u099b\u09ac\u09bf\u099f\u09bf \u0996\u09cb\u09b2\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                c.image = result;
                c.notifyChanged();
            });
        }).start();
    }

    // ---------- পাঠানো ----------

    private void send() {
        String question = inputQuestion.getText().toString().trim();
        byte[] image = chat.image;
        // A bare image with empty text is allowed; empty text with no image, or any send while a
        // reply is pending, is ignored.
        if ((question.isEmpty() && image == null) || chat.waiting) {
            return;
        }

        // সার্ভারে যাবে পুরনো কথাগুলো (ছবি ছাড়া)
        JSONObject request = new JSONObject();
        try {
            JSONArray history = new JSONArray();
            // The history is built before the new question is added to the list, so it holds only
            // earlier turns and the question travels separately.
            for (Message m : chat.messages) {
                history.put(new JSONObject()
                        .put("role", m.fromUser ? "user" : "assistant")
                        .put("content", m.text));
            }
            request.put("question", question);
            request.put("history", history);
            if (image != null) {
                request.put("image", Base64.encodeToString(image, Base64.NO_WRAP));
            }
        } catch (JSONException e) {
            // This runs before any state change, so a failure here leaves the chat, the image and
            // the input as they were.
            throw new IllegalStateException(e);
        }

        // স্ক্রিনে শুধু ছবি আছে কি না দেখায়, base64 দেখায় না
        String shownText = image == null
                ? question
                : getString(R.string.ai_photo_marker)
                + (question.isEmpty() ? "" : "\n" + question);
        // Kept as a reference so onError can remove exactly this entry.
        Message asked = new Message(true, shownText);
        chat.messages.add(asked);
        // The image is cleared at send time and put back by onError if the request fails.
        chat.image = null;
        chat.waiting = true;
        inputQuestion.setText("");
        refresh();

        // Callbacks use the captured ViewModel, so a reply that arrives after the view is
        // recreated still lands in the chat.
        ChatViewModel c = chat;
        Api.post(requireContext(), "ai_ask.php", request, new Api.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                c.waiting = false;
                // A response without a "data" object adds an empty answer bubble.
                c.messages.add(new Message(false, data == null ? "" : data.optString("answer")));
                c.notifyChanged();
            }

            @Override
            public void onError(String message) {
                c.waiting = false;
                c.messages.remove(asked);
                // The failed image comes back only if the user has not attached a new one in the
                // meantime.
                if (c.image == null) {
                    c.image = image;
                }
                c.notifyChanged();
                // requireContext would throw once the fragment is detached; the text is restored
                // only into an empty box, so newer typing is not lost.
                if (isAdded()) {
                    if (inputQuestion.getText().length() == 0) {
                        inputQuestion.setText(question);
                    }
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Every change goes through here, so the list, the button, the thinking label and the image
     * panel always match the ViewModel.
     */
    private void refresh() {
        adapter.notifyDataSetChanged();
        // The count is never zero because of the welcome bubble; with no messages this scrolls to
        // position 0.
        recycler.scrollToPosition(adapter.getItemCount() - 1);
        buttonSend.setEnabled(!chat.waiting);
        textThinking.setVisibility(chat.waiting ? View.VISIBLE : View.GONE);
        imagePanel.setVisibility(chat.image != null ? View.VISIBLE : View.GONE);
        // The preview is decoded again from the stored bytes on every refresh.
        imagePreview.setImageBitmap(chat.image == null ? null
                : BitmapFactory.decodeByteArray(chat.image, 0, chat.image.length));
    }

    // ---------- চ্যাট তালিকা ----------

    private static class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
        private final List<Message> messages;
        private final Message welcome;

        ChatAdapter(List<Message> messages, String welcomeText) {
            this.messages = messages;
            this.welcome = new Message(false, welcomeText);
        }

        static class Holder extends RecyclerView.ViewHolder {
            final TextView text;

            Holder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.textMessage);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Stored messages are shifted by one; with two messages, position 2 shows
            // messages.get(1).
            Message m = position == 0 ? welcome : messages.get(position - 1);
            TextView t = holder.text;
            t.setText(m.text);
            t.setBackgroundResource(m.fromUser ? R.drawable.bg_chat_user : R.drawable.bg_chat_ai);
            t.setTextColor(ContextCompat.getColor(t.getContext(),
                    m.fromUser ? R.color.on_primary : R.color.text));

            // The cast requires the message view's parent in item_chat to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) t.getLayoutParams();
            params.gravity = m.fromUser ? Gravity.END : Gravity.START;
            // 48 dp turned into pixels; at density 2.0 this gives 96 px on the side facing away
            // from the sender.
            int margin = (int) (48 * t.getResources().getDisplayMetrics().density);
            // Both margins are set every time because recycled holders switch between user and
            // assistant bubbles.
            params.setMarginStart(m.fromUser ? margin : 0);
            params.setMarginEnd(m.fromUser ? 0 : margin);
            t.setLayoutParams(params);
        }

        @Override
        public int getItemCount() {
            // One extra row for the welcome message, which lives only in the adapter and so is
            // never sent as history.
            return messages.size() + 1;
        }
    }
}
