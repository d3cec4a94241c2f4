package net.renravan.freequran;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The screen's rows: one per track in playlist order. A row shows the title, marked when it is the
 * current track, and its description, whether a copy is cached and the position it was left at.
 */
final class PlaylistListAdapter extends BaseAdapter {
    private final Audio136328 audio;
    private Playlist playlist;

    PlaylistListAdapter(Audio136328 audio, Playlist playlist) {
        this.audio = audio;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null
            ? convertView
            : LayoutInflater.from(audio).inflate(R.layout.playlist_item, parent, false);
        AudioItem item = playlist.getItem(position);
        String title = item.getTitle();
        ((TextView) row.findViewById(R.id.item_title)).setText(
            playlist.isCurrentIndex(position) ? "\u25B6 " + title : title);
        String info = item.getDescription();
        if (audio.isCached(item.getUri())) {
            info += " \u00B7 " + audio.getString(R.string.cached);
        }
        if (audio.audioCacheService != null) {
            int savedPosition = audio.audioCacheService.getCacheItem(item.getUri()).getProgress();
            if (savedPosition > 0) {
                info += " \u00B7 " + audio.getString(R.string.saved_at, TimeFormat.format(savedPosition));
            }
        }
        ((TextView) row.findViewById(R.id.item_info)).setText(info);
        return row;
    }
}
