/*
 * Shows, for one app, one row per country string with a flag, a background colour from the
 * country's type and six percentages of that app's traffic and connections. The data comes from
 * the shared register returned by CaptureService.getConnsRegister(), which is read again at sort
 * time, at bind time and on each percentage call. setCountries sorts and installs the list and
 * redraws everything. Each bind calls setPercentage six times. It adds up matching trace values
 * and divides by the app's totals. The click listener has to be set before rows are created,
 * because it is attached only when a view is inflated.
 */
package it.velbenor.manana.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.haipq.android.flagkit.FlagImageView;

import it.velbenor.manana.AppsResolver;
import it.velbenor.manana.CaptureService;
import it.velbenor.manana.ConnectionsRegister;
import it.velbenor.manana.Log;
import it.velbenor.manana.R;
import it.velbenor.manana.Utils;
import it.velbenor.manana.model.AppStats;
import it.velbenor.manana.model.Trace;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TraceAdapter extends RecyclerView.Adapter<TraceAdapter.ViewHolder> {

    private static final String TAG = "TraceAdapter";
    /**
     * Country strings in display order, replaced as a whole by setCountries. Positions, item IDs
     * and notifyItemChanged(String) all index into this list.
     */
    private List<String> mCountries;

    /**
     * mApp is the key passed to getAppStats. mType picks the trace map: LOCATION (0) reads
     * traceCountries, AD (1) reads traceCountriesAD, and any other value adds nothing to the
     * numerator.
     */
    private int mApp;
    private int mType;
    /**
     * Selector codes for setPercentage. IN and ENC share the value 0, and OUT and NOT_ENC share 1,
     * so the argument position decides which meaning applies.
     */
    private int BYTE = 0;
    private int CONNS = 1;
    private int IN = 0;
    private int OUT = 1;
    private int NULL = 2;

    private int ENC = 0;
    private int NOT_ENC = 1;

    private static final int LOCATION = 0;
    private static final int AD = 1;

    private final Context mContext;
    private final AppsResolver mAppsResolver;
    private final LayoutInflater mLayoutInflater;
    private final SharedPreferences mPrefs;
    /**
     * Country of the row that was long-pressed most recently. It stays null until the first long
     * press.
     */
    private String mSelectedItem;
    private View.OnClickListener mListener;

    /**
     * The app key and the trace type are fixed for the adapter's lifetime. Only the country list
     * changes later.
     */
    public TraceAdapter(@NonNull Context context, int app, int type) {
        super();
        Log.d(TAG, "TraceAdapter");
        mContext = context;
        mAppsResolver = new AppsResolver(context);
        mCountries = new ArrayList<>();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mListener = null;
        // Stable IDs come from getItemId, one per country string.
        setHasStableIds(true);
        mApp = app;
        mType = type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder-1");
        // The click listener is copied into the view only here, so a setClickListener call made
        // after rows exist does not reach those rows.
        View view = mLayoutInflater.inflate(R.layout.country_item, parent, false);
        if (mListener != null) {
            view.setOnClickListener(mListener);
        }
        ViewHolder holder = new ViewHolder(view);
        view.setLongClickable(true);
        // The country is read at press time, through the holder's current position, so a recycled
        // view reports the country it shows now. Returning false leaves the long press unconsumed,
        // so other long-press handling on the view still runs.
        view.setOnLongClickListener(
                (View v) -> {
                    mSelectedItem = getItem(holder.getAbsoluteAdapterPosition());
                    return false;
                }
        );
        Log.d(TAG, "onCreateViewHolder-2");
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder");
        final String country = getItem(position);
        // A null entry leaves the holder as it was, without binding.
        if (country == null) {
            return;
        }

        holder.bindCountry(country);
    }


    public String getItem(int pos) {
        return mCountries.get(pos);
    }

    /**
     * Maps a null entry to "" so that callers such as getItemId can hash it without a null check.
     */
    public String getString(int pos) {
        String temp = getItem(pos);
        if (temp == null) {
            return "";
        }

        return temp;
    }

    public String getSelectedItem() {
        return mSelectedItem;
    }

    @Override
    public int getItemCount() {
        return mCountries.size();
    }

    @Override
    public long getItemId(int position) {
        // The ID is the country string's hash. Equal strings give equal IDs, and all null entries
        // share the ID of "".
        return getString(position).hashCode();
    }

    /**
     * Only the first position holding this country is refreshed. A country that is not in the list
     * is ignored.
     */
    public void notifyItemChanged(String country) {
        int pos = mCountries.indexOf(country);
        if (pos >= 0) {
            notifyItemChanged(pos);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public void setCountries(List<String> countries) {

        Log.d(TAG, "sortType");
        // With no register, the method returns before touching mCountries, so the previous list
        // and display stay as they were.
        ConnectionsRegister conRegister = CaptureService.getConnsRegister();
        if (conRegister == null) {
            return;
        }

        // Sorts by country type in ascending order, with type -1 placed last. Two elements of type
        // -1 compare equal, so the comparator stays symmetric.
        Collections.sort(countries, (o1, o2) -> {
            int type1 = conRegister.whichCountryTypeIs(o1);
            int type2 = conRegister.whichCountryTypeIs(o2);

            if (type1 == -1) {
                return (type2 == -1) ? 0 : 1;
            } else {
                if (type2 == -1) {
                    return -1;
                }
            }
            return Integer.compare(type1, type2);
        });

        // The caller's list is sorted in place and then held as it is, not copied. A full refresh
        // follows because the order may have changed everywhere.
        mCountries = countries;
        notifyDataSetChanged();
    }

    /**
     * The result is the share of the app-wide total that belongs to traces whose ordered country
     * list contains this country. For bytes, InOrOut picks received or sent; for connections, it
     * is ignored. Example: app rcvdBytesEnc 2000, two matching traces with 300 and 200, 500 / 2000
     * * 100 = 25, returned as "25".
     */
    private String setPercentage(String country, int operation, int InOrOut, int EncOrNotEnc) {
        // 0 byte, 1 conns
        //0 IN, 1 OUT, 2 NULL
        // 0 ENC, 1 NOT_ENC
        double numerator = 0;
        double denominator = 0;
        double result;
        AppStats App;
        ConnectionsRegister conRegister = CaptureService.getConnsRegister();

        if (conRegister == null) {
            return "0.0";
        }

        // The app's totals form the denominator. A selector combination that matches no branch
        // leaves the denominator at 0, which leads to the "0.0" fallback.
        App = conRegister.getAppStats(mApp);

        if (App == null) {
            return "0.0";
        }

        // calculate denominator

        if (operation == BYTE) {
            if (InOrOut == IN) {
                if (EncOrNotEnc == ENC) {
                    denominator = App.rcvdBytesEnc;
                } else {
                    if (EncOrNotEnc == NOT_ENC) {
                        denominator = App.rcvdBytesNotEnc;
                    }
                }
            } else {
                if (InOrOut == OUT) {
                    if (EncOrNotEnc == ENC) {
                        denominator = App.sentBytesEnc;
                    } else {
                        if (EncOrNotEnc == NOT_ENC) {
                            denominator = App.sentBytesNotEnc;
                        }
                    }
                }
            }
        } else {
            // Connection totals have no direction, so callers pass NULL for InOrOut and only the
            // encryption flag is checked.
            if (operation == CONNS) {
                if (EncOrNotEnc == ENC) {
                    denominator = App.numConnectionsEnc;
                } else {
                    if (EncOrNotEnc == NOT_ENC) {
                        denominator = App.numConnectionsNotEnc;
                    }
                }
            }


        }

        if (mType == LOCATION) {
            // A trace counts in full toward every country in its list. A trace that passes through
            // two countries therefore adds its whole value to both, and shares across rows can sum
            // to more than 100.
            for (Trace tempTrace : conRegister.getAppStats(mApp).traceCountries.values()) {
                // check if the trace match the specific country
                if (tempTrace.orderedListCountry.contains(country)) {
                    if (operation == BYTE) {
                        if (InOrOut == IN) {
                            if (EncOrNotEnc == ENC) {
                                numerator = numerator + tempTrace.rcvdBytesEnc;
                            } else {
                                if (EncOrNotEnc == NOT_ENC) {
                                    numerator = numerator + tempTrace.rcvdBytesNotEnc;
                                }
                            }
                        } else {
                            if (InOrOut == OUT) {
                                if (EncOrNotEnc == ENC) {
                                    numerator = numerator + tempTrace.sentBytesEnc;
                                } else {
                                    if (EncOrNotEnc == NOT_ENC) {
                                        numerator = numerator + tempTrace.sentBytesNotEnc;
                                    }
                                }
                            }
                        }
                    } else {
                        if (operation == CONNS) {
                            if (EncOrNotEnc == ENC) {
                                numerator = numerator + tempTrace.numConnsEnc;
                            } else {
                                if (EncOrNotEnc == NOT_ENC) {
                                    numerator = numerator + tempTrace.numConnsNotEnc;
                                }
                            }

                        }
                    }
                }
            }
        }
        if (mType == AD) {
            // Same accumulation as the location branch, but over the AD trace map.
            for (Trace tempTrace : conRegister.getAppStats(mApp).traceCountriesAD.values()) {
                // check if the trace match the specific country
                if (tempTrace.orderedListCountry.contains(country)) {
                    if (operation == BYTE) {
                        if (InOrOut == IN) {
                            if (EncOrNotEnc == ENC) {
                                numerator = numerator + tempTrace.rcvdBytesEnc;
                            } else {
                                if (EncOrNotEnc == NOT_ENC) {
                                    numerator = numerator + tempTrace.rcvdBytesNotEnc;
                                }
                            }
                        } else {
                            if (InOrOut == OUT) {
                                if (EncOrNotEnc == ENC) {
                                    numerator = numerator + tempTrace.sentBytesEnc;
                                } else {
                                    if (EncOrNotEnc == NOT_ENC) {
                                        numerator = numerator + tempTrace.sentBytesNotEnc;
                                    }
                                }
                            }
                        }
                    } else {
                        if (operation == CONNS) {
                            if (EncOrNotEnc == ENC) {
                                numerator = numerator + tempTrace.numConnsEnc;
                            } else {
                                if (EncOrNotEnc == NOT_ENC) {
                                    numerator = numerator + tempTrace.numConnsNotEnc;
                                }
                            }

                        }
                    }
                }
            }
        }

        Log.d(TAG, "numerator " + numerator + "denominator " + denominator);
        // With the pattern "###.#", 12.345 becomes "12.3" and 0.04 becomes "0". Only a zero
        // denominator produces the literal "0.0".
        if (denominator != 0) {
            DecimalFormat df = new DecimalFormat("###.#");
            result = (numerator / denominator) * 100;
            return df.format(result);
        }
        return "0.0";
    }

    /**
     * Holds the row container, the flag and the six percentage fields. It is an inner class, so
     * binding can use the adapter's context, selector codes and setPercentage.
     */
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

        /**
         * The flag is chosen first, then the row colour, then the six percentage texts, each of
         * which queries the register on its own.
         */
        public void bindCountry(String country) {
            Log.d(TAG, "bindTrace: " + country + " " + Utils.getCountryName(mContext, country));
            // "LAN" and "CARRIER" get fixed drawables, an empty string gets the help icon, and any
            // other string goes to FlagImageView as a country code.
            if (country.equals("LAN")) {
                country_flag.setImageResource(R.drawable.lan);
            } else {
                if (country.equals("CARRIER")) {
                    country_flag.setImageResource(R.drawable.carrier);
                } else {
                    if (!country.isEmpty())
                        country_flag.setCountryCode(country);
                    else
                        country_flag.setImageResource(R.drawable.ic_help);
                }
            }

            ConnectionsRegister conRegister = CaptureService.getConnsRegister();

            // row background depends on the country type. Without a register the country is
            // unrated and setPercentage gives "0.0", so nothing stays from the row bound last.
            int value = (conRegister == null) ? -1 : conRegister.whichCountryTypeIs(country);
            // The colours are ARGB with alpha 0x88, so they are half transparent. Type 0 is dark
            // red, 1 is yellow and 2 is green; anything else, including -1, is light grey.
            switch (value) {
                case 0:
                    row.setBackgroundColor(0x88880000);
                    break;

                case 1:
                    row.setBackgroundColor(0x88FFFF00);
                    break;

                case 2:
                    row.setBackgroundColor(0x88008800);
                    break;

                default:
                    row.setBackgroundColor(Color.LTGRAY);
            }

            // Each percentage string is inserted into the R.string.percentage resource, and the
            // result is parsed as HTML before display.
            mBytesInEnc.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(country, BYTE, IN, ENC))));
            mBytesInNotEnc.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(country, BYTE, IN, NOT_ENC))));
            mBytesOutEnc.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(country, BYTE, OUT, ENC))));
            mBytesOutNotEnc.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(country, BYTE, OUT, NOT_ENC))));

            // Connection shares use NULL as the direction, since setPercentage checks only the
            // encryption flag for CONNS.
            mConnectionsEnc.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(country, CONNS, NULL, ENC))));
            mConnectionsNotEnc.setText(Html.fromHtml(mContext.getString(R.string.percentage,
                    setPercentage(country, CONNS, NULL, NOT_ENC))));


        }

    }


}
