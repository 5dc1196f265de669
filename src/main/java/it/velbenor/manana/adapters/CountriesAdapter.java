/*
 * Feeds a RecyclerView with Country rows for one app uid. setCountries replaces the whole list,
 * and each bind looks up the running CaptureService's register to colour the row by the country's
 * rating and to show its bytes and connections as percentages of the app's totals. A click
 * listener set beforehand goes on every row created after it, and a long press records the row's
 * Country for getSelectedItem.
 */
package it.velbenor.manana.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.haipq.android.flagkit.FlagImageView;

import it.velbenor.manana.CaptureService;
import it.velbenor.manana.ConnectionsRegister;
import it.velbenor.manana.Log;
import it.velbenor.manana.R;
import it.velbenor.manana.model.AppStats;
import it.velbenor.manana.model.Country;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The countries that one app talks to, each row with the country's share of the app's totals.
 */
public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.ViewHolder> {

    private static final String TAG = "CountriesAdapter";
    // Row backgrounds by country type: 0 dangerous, 1 not secure, 2 secure.
    private static final int[] TYPE_COLORS = {0x88880000, 0x88FFFF00, 0x88008800};
    /**
     * The list handed to setCountries itself, not a copy; it starts empty, so the count is 0
     * before the first call.
     */
    private List<Country> mCountries;

    /**
     * The uid whose AppStats gives the denominators of every share.
     */
    private final int mApp;
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * The Country of the last long-pressed row, null until one is pressed.
     */
    private Country mSelectedItem;
    private View.OnClickListener mListener;

    public CountriesAdapter(@NonNull Context context, int app) {
        super();
        Log.d(TAG, "CountriesAdapter");
        mContext = context;
        mCountries = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(context);
        mListener = null;
        mApp = app;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.country_item, parent, false);
        // Only views inflated after setClickListener get the listener, so it has to be set before
        // the list first lays out rows.
        if (mListener != null) {
            view.setOnClickListener(mListener);
        }
        ViewHolder holder = new ViewHolder(view);
        view.setLongClickable(true);
        view.setOnLongClickListener(
                (View v) -> {
                    // Reads the position at press time, so it follows rows moved since binding;
                    // returning false leaves the long click unconsumed for any other handler.
                    mSelectedItem = getItem(holder.getAbsoluteAdapterPosition());
                    return false;
                }
        );
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindCountry(getItem(position));
    }

    public Country getItem(int pos) {
        return mCountries.get(pos);
    }

    /**
     * The row's country code, "" for none.
     */
    public String getString(int pos) {
        Country country = getItem(pos);
        return (country == null) ? "" : country.code;
    }

    public Country getSelectedItem() {
        return mSelectedItem;
    }

    @Override
    public int getItemCount() {
        return mCountries.size();
    }

    public void notifyItemChanged(Country country) {
        // Country does not override equals, so this finds the same object, not another Country
        // with that code; a country not in the list changes nothing.
        int pos = mCountries.indexOf(country);
        if (pos >= 0) {
            notifyItemChanged(pos);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public void setCountries(List<Country> countries) {
        Log.d(TAG, "setCountries " + countries.size());
        mCountries = countries;
        notifyDataSetChanged();
    }

    /**
     * The part as a percentage of the total, "###.#", or "0.0" when the total is 0.
     */
    private String setPercentage(long part, long total) {
        // "###.#" keeps one decimal and drops a trailing zero: 1 of 3 gives "33.3", 50 of 100
        // gives "50", 0 of 5 gives "0", while a zero total gives "0.0".
        if (total != 0) {
            DecimalFormat df = new DecimalFormat("###.#");
            return df.format(((double) part / (double) total) * 100);
        }
        return "0.0";
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View row;
        TextView mBytesInEnc, mBytesInNotEnc, mBytesOutEnc, mBytesOutNotEnc, mConnectionsEnc, mConnectionsNotEnc;
        FlagImageView country_flag;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            row = itemView.findViewById(R.id.row);
            mBytesInEnc = itemView.findViewById(R.id.byte_in_enc);
            mBytesInNotEnc = itemView.findViewById(R.id.byte_in_not_enc);
            mBytesOutEnc = itemView.findViewById(R.id.byte_out_enc);
            mBytesOutNotEnc = itemView.findViewById(R.id.byte_out_not_enc);
            mConnectionsEnc = itemView.findViewById(R.id.conns_enc);
            mConnectionsNotEnc = itemView.findViewById(R.id.conns_not_enc);
            country_flag = itemView.findViewById(R.id.country_flag);
        }

        private void setText(TextView view, long part, long total) {
            view.setText(mContext.getString(R.string.percentage, setPercentage(part, total)));
        }

        public void bindCountry(Country country) {
            Log.d(TAG, "bindCountry: " + country.code);
            // The pseudo-codes get their own drawables; every other code goes to the flag view as
            // a country code.
            switch (country.code) {
                case "LAN":
                    country_flag.setImageResource(R.drawable.lan);
                    break;
                case "CARRIER":
                    country_flag.setImageResource(R.drawable.carrier);
                    break;
                case "":
                    country_flag.setImageResource(R.drawable.ic_help);
                    break;
                default:
                    country_flag.setCountryCode(country.code);
            }

            // Without a register the country is unrated and its shares are 0, so nothing stays
            // from the row bound last.
            ConnectionsRegister conRegister = CaptureService.getConnsRegister();
            // The rating 0, 1 or 2 indexes TYPE_COLORS; -1, from an unrated code or a missing
            // register, paints the row light grey.
            int type = (conRegister == null) ? -1 : conRegister.whichCountryTypeIs(country.code);
            row.setBackgroundColor((type >= 0) ? TYPE_COLORS[type] : Color.LTGRAY);

            AppStats app = (conRegister == null) ? null : conRegister.getAppStats(mApp);
            if (app == null) {
                app = new AppStats(mApp);
            }
            // Each share divides the country's counter by the app's matching one, so 40 received
            // encrypted bytes against the app's 320 show as "12.5".
            setText(mBytesInEnc, country.rcvdBytesEnc, app.rcvdBytesEnc);
            setText(mBytesInNotEnc, country.rcvdBytesNotEnc, app.rcvdBytesNotEnc);
            setText(mBytesOutEnc, country.sentBytesEnc, app.sentBytesEnc);
            setText(mBytesOutNotEnc, country.sentBytesNotEnc, app.sentBytesNotEnc);
            setText(mConnectionsEnc, country.numConnsEnc, app.numConnectionsEnc);
            setText(mConnectionsNotEnc, country.numConnsNotEnc, app.numConnectionsNotEnc);
        }
    }
}
