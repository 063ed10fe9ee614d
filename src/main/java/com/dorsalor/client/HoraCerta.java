/*
 * Keeps a server-aligned clock from one stored pair of readings: local_timestamp is the device
 * time in ms when the server time server_timestamp was taken. The constructor loads both from
 * DB.getHoraCerta into static fields that every instance shares. get() moves the server time
 * forward by the local time elapsed since then. The get(retorna) overloads format that time, or a
 * given timestamp, as a date, time, weekday or Portuguese long date.
 */
package com.dorsalor.client;

import android.annotation.SuppressLint;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class HoraCerta {

	//timestamp local + timestamp deslocador
	public static long local_timestamp 		= 0;
	public static long server_timestamp 		= 0;
	protected static long time 					= 0;
	protected static Handler handler 			= new Handler();
	protected DB db;

	/**
	 * @constructor
	 */
	public HoraCerta(){
		try {
			db = new DB();
			JSONObject HoraCertaJSONObject = db.getHoraCerta();

			// A missing or non-positive value becomes 0, and if either side is 0 both are cleared,
			// so get() reports no sync instead of using a half-valid pair.
			local_timestamp 	= (!HoraCertaJSONObject.isNull("local") && HoraCertaJSONObject.getLong("local") > 0) ? HoraCertaJSONObject.getLong("local") : 0;
			server_timestamp 	= (!HoraCertaJSONObject.isNull("server") && HoraCertaJSONObject.getLong("server") > 0) ? HoraCertaJSONObject.getLong("server") : 0;

			//se ocorrer erro na data
			if (local_timestamp == 0 || server_timestamp == 0){
				local_timestamp 	= 0;
				server_timestamp 	= 0;
			}

		} catch (Exception e) {
			// On failure the static fields keep whatever an earlier instance left in them.
			Log.out("ERROR DB HoraCerta: não conectado: " + e.getMessage());
		}
	}

	
	/**
	 * @method
	 * - Retorna o timestamp atual do servidor
	 * @return String  timestamp
	 */
	public String get(){
		if (server_timestamp <= 0){
			return null;
		}
		// With server 1,000,000, local 400,000 and a device clock now at 400,500, the result is
		// 1,000,500.
		long timestamp = server_timestamp + (System.currentTimeMillis() - local_timestamp);
		
		return String.valueOf(timestamp);
	}

	
	/**
	 * @method
	 * - Retorna um valor da data atual.
	 * 
	 * @param 	$retorna "data","week","date","time","datetime","format"
	 * @return String
	 */
	public String get(String retorna){
		return get(retorna, null);
	}

	
	/**
	 * @method
	 * - Retorna um valor da data passada.
	 * 
	 * @param 	$retorna "data","week","date","time","datetime","format"
	 * @param 	$unix_timestamp Unix Timestamp
	 * @return String
	 */
	public String get(String retorna, Long unix_timestamp){
		if (unix_timestamp != null && unix_timestamp <= 0){
			return null;
		}
		// A null timestamp means the current server time, or 0 when no sync exists, which leaves
		// the result null for every choice except data.
		Long timestamp 		= (unix_timestamp == null) ? (get() == null ? 0L : Long.valueOf(get())) : unix_timestamp;
		String result 		= null;
		
		if (retorna.equalsIgnoreCase("data")){
			// data returns the raw pair as server:local, even without a sync.
			result 			= server_timestamp+":"+local_timestamp;
		}else if (timestamp > 0){
			try {
				Calendar myCalendar = Calendar.getInstance();
				myCalendar.setTimeInMillis(timestamp);
				if (retorna.equalsIgnoreCase("week")){
					// Calendar numbering: 1 for Sunday up to 7 for Saturday.
					result 	= String.valueOf(myCalendar.get(Calendar.DAY_OF_WEEK));
				}else if(retorna.equalsIgnoreCase("date")){
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					result 	= df.format(myCalendar.getTime());
				}else if(retorna.equalsIgnoreCase("time")){
					SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
					result 	= df.format(myCalendar.getTime());
				}else if(retorna.equalsIgnoreCase("datetime")){
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					result = df.format(myCalendar.getTime());
				}else if(retorna.equalsIgnoreCase("format")){
					String[] meses = {"janeiro","fevereiro","março","abril","maio","junho","julho","agosto","setembro","outubro","novembro","dezembro"};
					SimpleDateFormat df = new SimpleDateFormat("dd");
					result 	= df.format(myCalendar.getTime())+" de ";
					df = new SimpleDateFormat("M");
					// Month number M runs 1 to 12, so subtracting 1 indexes meses, giving text
					// like dd de março de yyyy; an unknown retorna leaves the result null.
					result += meses[Integer.parseInt(df.format(myCalendar.getTime()))-1]+" de ";
					df = new SimpleDateFormat("yyyy");
					result += df.format(myCalendar.getTime());
				}
			} catch (Exception e) {
				Log.out("ERROR HoraCerta: " + e.getMessage());
			}
		}
		
		return result;
	}
	
}
