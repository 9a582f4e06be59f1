/*
 * Shows the video return channels in a scrolling list and opens the video view for a tapped row.
 * On start the fragment registers an event observer with the shared ResourcesManager, asks it for
 * the list and shows a progress layout. The observer's list callback then switches to either the
 * list or the empty text, and on some failure codes shows an error dialog. The observer is
 * unregistered on stop, so results that arrive after that are not received here. A login callback
 * carrying a rejected-credentials code asks the hosting SingleFragmentActivity to log the user
 * out.
 */
package com.draratix.control.controller.videoreturn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratix.control.R;
import com.draratix.control.controller.CustomDialog;
import com.draratix.control.controller.SingleFragmentActivity;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.VideoReturnChannel;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment for viewing the list of video return channels.
 */
public class VideoReturnFragment extends Fragment {

    private final static String TAG = "VideoReturnFgmt";

    /**
     * Local dialog codes passed to openCustomDialog: 400 matches the server's no-internet code,
     * while 401 is what the server code 490 is mapped to.
     */
    private final static int CODE_NO_INTERNET = 400;
    private final static int CODE_COULD_NOT_GET_LIST = 401;

    private final static String TAG_DIALOG = "VideoReturnDialog";

    private TextView mEmptyViewTV;
    private RecyclerView mVRRecyclerView;
    private LinearLayout mProgressBar;
    private VRChannelAdapter mVRChannelsAdapter;

    private ResourcesManager mResourcesManager;
    private EventAdapter mObserver;

    /**
     * Holds the last dialog shown, so a new error does not open a second dialog while this one is
     * still resumed.
     */
    private CustomDialog dialog;

    public VideoReturnFragment(){
    }

    public static VideoReturnFragment getInstance() {
        return new VideoReturnFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_video_return, container, false);

        // onStart reads these two fields, and the Fragment lifecycle calls onCreateView before
        // onStart, so they are set by the time the observer is registered.
        mResourcesManager = ResourcesManager.getInstance();
        mObserver = buildEventAdapter();

        // Without this call the fragment's onCreateOptionsMenu would not run and the back item
        // would not appear.
        setHasOptionsMenu(true);

        mEmptyViewTV = v.findViewById(R.id.video_return_empty_view);
        mProgressBar = v.findViewById(R.id.video_return_progressBar_layout);
        mVRRecyclerView = v.findViewById(R.id.video_return_vr_list);

        mVRChannelsAdapter = new VRChannelAdapter();
        mVRRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mVRRecyclerView.setAdapter(mVRChannelsAdapter);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_video_return, menu);

        MenuItem backItem = menu.findItem(R.id.action_back);
        // Returning false leaves the click unconsumed, so normal menu handling still runs after
        // the activity is told to finish.
        backItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getActivity().finish();
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);

    }


    private EventAdapter buildEventAdapter() {
        return new EventAdapter() {

            @Override
            public void onVRListUpdatedForGroup(CustomResponse response) {

                // On success the payload is cast to a channel list. The cast is unchecked, so it
                // fails here only when the payload is not a List at all. In that case vrList stays
                // the empty list and the empty text is shown. A null payload reaches updateListUI
                // as null and gives the same empty view.
                if (response.isSuccess()) {
                    List<VideoReturnChannel> vrList = new ArrayList<>();
                    try {
                        vrList =  (List<VideoReturnChannel>)response.getObject();
                    } catch (Exception e) {
                        CustomLogging.logDebug("EventAdapter", "Failed to parse response object: " + e.toString());
                    }
                    updateListUI(vrList);
                } else {

                    // 400: no internet connection, 490: video return list failure
                    switch (response.getCode()) {

                        case CODE_NO_INTERNET:
                            openCustomDialog(CODE_NO_INTERNET);
                            break;

                        case 490:
                            openCustomDialog(CODE_COULD_NOT_GET_LIST);
                            break;

                    }

                    updateListUI(null);
                }
            }

            @Override
            public void onLoginResponse(CustomResponse response) {
                // 450 / 461: credentials no longer accepted
                if ((response.getCode() == 450) ||
                        (response.getCode() == 461)) {

                    // getActivity returns null once the fragment is detached; instanceof is false
                    // for null, so no logout is triggered then.
                    FragmentActivity currentActivity = getActivity();

                    if(currentActivity instanceof SingleFragmentActivity) {
                        ((SingleFragmentActivity) currentActivity).triggerUserExpiredLogout();
                    }

                }
            }

        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is registered before the request so the response to updateVRList is
        // delivered to it. This pairs with the unregister in onStop, and every start fetches the
        // list afresh.
        mResourcesManager.registerObserver(mObserver);
        refreshVRChannelList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        mResourcesManager.unregisterObserver(mObserver);
        super.onStop();
    }

    /**
     * Only the progress layout stays visible until the observer's callback calls updateListUI,
     * which hides it again.
     */
    private void refreshVRChannelList() {
        mProgressBar.setVisibility(View.VISIBLE);
        mVRRecyclerView.setVisibility(View.GONE);
        mEmptyViewTV.setVisibility(View.GONE);
        mResourcesManager.updateVRList();
    }

    private void updateListUI(List<VideoReturnChannel> vrList){
        mProgressBar.setVisibility(View.GONE);
        // A null list covers both a failed request and a success whose payload could not be cast.
        if (vrList == null || vrList.isEmpty()) {
            mEmptyViewTV.setVisibility(View.VISIBLE);
            mVRRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyViewTV.setVisibility(View.GONE);
            mVRRecyclerView.setVisibility(View.VISIBLE);
            CustomLogging.logDebug(TAG, "vrList returned " + vrList.toString());
            mVRChannelsAdapter.updateChannelList(vrList);
        }
    }

    private void loadVideoView(VideoReturnChannel channel) {
        CustomLogging.logDebug(TAG, "launching video for url: " + channel.getUrls());

        // Only the first URL of the channel is passed to the video activity; the log line above
        // prints the whole list.
        startActivity(VideoViewActivity.getStartIntent(getActivity(), channel.getUrls().get(0)));
    }

    private class VRChannelAdapter extends RecyclerView.Adapter<VRChannelHolder> {

        /**
         * Stays null until the first update. The adapter keeps the caller's list itself rather
         * than a copy, and notifyDataSetChanged redraws every row.
         */
        private List<VideoReturnChannel> mChannels;

        void updateChannelList(List<VideoReturnChannel> vrChannels) {
            mChannels = vrChannels;
            notifyDataSetChanged();
        }

        @Override
        public VRChannelHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            return new VRChannelHolder(layoutInflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(VRChannelHolder holder, int position) {
            holder.bind(mChannels.get(position));
        }

        @Override
        public int getItemCount() {
            // Returning 0 while no list has arrived means onBindViewHolder is never called against
            // a null list.
            if (null == mChannels) {
                return 0;
            } else {
                return mChannels.size();
            }
        }
    }

    private class VRChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView channelNameTV;
        private VideoReturnChannel channel;

        VRChannelHolder(LayoutInflater inflater, ViewGroup vg) {
            //noinspection ConstantConditions
            super(inflater.inflate(R.layout.list_item_vrchannel, vg, false));

            channelNameTV = itemView.findViewById(R.id.vr_channel_name);
            itemView.setOnClickListener(this);
        }

        /**
         * The channel is stored in the holder because holders are recycled, so a click opens
         * whichever channel the row is bound to at that moment.
         */
        void bind(VideoReturnChannel vrc) {
            channelNameTV.setText(vrc.getName());
            channel = vrc;
        }

        @Override
        public void onClick(View v) {
            loadVideoView(channel);
        }
    }

    private void openCustomDialog(int error) {
            // Skips when a previous dialog is still resumed, so repeated failures do not stack
            // dialogs; if no dialog exists or it has been dismissed, a new one opens.
            if (dialog == null || !dialog.isResumed()) {
                String errorTitle = getString(R.string.video_return_dialog_title);
                String errorMessage;
                switch (error) {
                    case CODE_NO_INTERNET:
                        errorMessage = getString(R.string.internet_connection_error_details);
                        break;
                    case CODE_COULD_NOT_GET_LIST:
                        errorMessage = getString(R.string.video_return_failed_to_get_list);
                        break;
                    // Not reached from this class, which passes only the two codes above.
                    default:
                        errorMessage = "Unknown error";
                }
                dialog = CustomDialog.newInstance(errorTitle,
                        errorMessage,
                        true,
                        getString(R.string.ok_button),
                        false,null);
                // requireNonNull throws if the fragment has no FragmentManager, for example when
                // it is not attached.
                dialog.show(Objects.requireNonNull(getFragmentManager()), TAG_DIALOG);
            }
    }

}
