/*
 * Fills the local Realm store with MalwareCache records from three places: a fixed set written in
 * code, a pipe-separated file bundled in the assets, and a server listing that points to a newer
 * file. UpdateCache runs them in that order. Progress is kept in a private SharedPreferences file:
 * an asset-imported flag, the last fetch time in milliseconds and the server's last update date.
 * Every import goes through copyToRealmOrUpdate, so a row with an existing primary key is
 * overwritten instead of duplicated.
 */
package com.zennorex.active.shield.engine.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zennorex.active.shield.engine.EngineModule;
import com.zennorex.active.shield.engine.db.model.MalwareCache;
import com.zennorex.active.shield.engine.utils.FileUtils;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.socks.library.KLog;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DeclaredCache
{
	/**
	 * The same name is used for the bundled asset, its copy in internal storage and the
	 * preferences file.
	 */
	private static final String MAL_CACHE_FILE = "fuz1.bin";

	/**
	 * 6 × 60 × 60 × 1000 = 21,600,000 ms, that is six hours between server fetches.
	 */
	private static final long FETCH_INTERVAL = 6 * 60 * 60 * 1000;
	private static final String LAST_UPDATED_DATE = "last_updated";
	private static final String LAST_FETCHED_DATE = "last_fetched";
	// To the second: the server's six-digit fraction is microseconds, which the pattern letter S
	// would read as milliseconds. Parsing ignores the text after the seconds.
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String ASSET_PARSED = "asset_parsed";
	private static final String MALWARE_PREF_CACHE = "fuz1.bin";

	private static File GetMalwareCacheFile(Context context)
	{
		File folder = context.getFilesDir();
		return new File(folder, MAL_CACHE_FILE);
	}

	private static boolean IsAssetParsed(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(MALWARE_PREF_CACHE, Context.MODE_PRIVATE);
		return pref.getBoolean(ASSET_PARSED, false);
	}

	private static void SaveAssetParsedStatus(Context context, boolean isParsed)
	{
		SharedPreferences pref = context.getSharedPreferences(MALWARE_PREF_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(ASSET_PARSED, isParsed);
		editor.apply();
	}

	private static void SaveLastFetched(Context context, long lastFetched, Date updatedDate)
	{
		SharedPreferences pref = context.getSharedPreferences(MALWARE_PREF_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(LAST_FETCHED_DATE, lastFetched);
		editor.putString(LAST_UPDATED_DATE, ToStringDate(updatedDate));
		editor.apply();
	}

	private static Date GetLastUpdated(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(MALWARE_PREF_CACHE, Context.MODE_PRIVATE);
		String date = pref.getString(LAST_UPDATED_DATE, null);
		if (date != null)
			return GetMalwareCacheDateImpl(date);
		else
			return null;
	}

	private static long GetLastFetchedTimestamp(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(MALWARE_PREF_CACHE, Context.MODE_PRIVATE);
		return pref.getLong(LAST_FETCHED_DATE, -1);
	}

	/**
	 * Rows need at least this many pipe-separated fields; any extra fields are ignored.
	 */
	private static final int CACHE_FIELD_COUNT = 11;

	/**
	 * Field order is package, version, SHA-256, source, certificate hashes, VirusTotal positives,
	 * VirusTotal total, malicious flag, convicted-by, description and family; "None" leaves a
	 * field unset. A row that is too short or has a non-numeric count gives null and is skipped by
	 * both callers.
	 */
	private static MalwareCache GetMalwareCacheFromLineImpl(String[] values)
	{
		if (values == null || values.length < CACHE_FIELD_COUNT)
			return null;

		MalwareCache cache = new MalwareCache();

		cache.setPackageName(values[0]);
		cache.setVersion(values[1]);
		cache.setSha256(values[2]);

		String field = values[3];
		if (!field.equalsIgnoreCase("None"))
			cache.setSource(field);

		field = values[4];
		if (!field.equalsIgnoreCase("None"))
		{
			// Hashes are separated by ";"; empty pieces, such as the one after a trailing
			// separator, are dropped.
			String[] hashes = field.split(";");
			for (String hash : hashes)
			{
				if (!TextUtils.isEmpty(hash) && !hash.equalsIgnoreCase(";"))
					cache.addCertificateHash(hash);
			}
		}

		try
		{
			field = values[5];
			if (!field.equalsIgnoreCase("None"))
			{
				cache.setVtPositives(Integer.valueOf(field));
			}

			field = values[6];
			if (!field.equalsIgnoreCase("None"))
			{
				cache.setVtTotal(Integer.valueOf(field));
			}
		}
		catch (NumberFormatException nfe)
		{
			KLog.e(nfe);
			return null;
		}

		field = values[7];
		if (!field.equalsIgnoreCase("None"))
		{
			// Only "1" marks the record malicious; any other value other than "None" stores false.
			cache.setMalicious(field.equals("1") ? true : false);
		}

		field = values[8];
		if (!TextUtils.isEmpty(field) && !field.equalsIgnoreCase("None"))
			cache.setConvictedBy(field);

		field = values[9];
		if (!TextUtils.isEmpty(field) && !field.equalsIgnoreCase("None"))
			cache.setDescription(field);

		field = values[10];
		if (!TextUtils.isEmpty(field) && !field.equalsIgnoreCase("None"))
			cache.setFamily(field);

		return cache;
	}

	/**
	 * The asset is copied over the internal file on every call, but it is imported only while the
	 * flag is unset. The flag is set only after at least one row is stored, so an asset that
	 * yields no rows is read again on the next call.
	 */
	private static void ParseAssetCache(Context context)
	{
		File cacheFile = GetMalwareCacheFile(context);

		try
		{
			InputStream inputStream = context.getAssets().open(MAL_CACHE_FILE);
			FileUtils.Copy(inputStream, cacheFile);

			if (!IsAssetParsed(context) && cacheFile.exists())
			{
				String line;
				List<MalwareCache> malwareArrayList = new ArrayList<>();

				// the first line is a header and is skipped
				int count = 0;
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)));
				try
				{
					while ((line = br.readLine()) != null)
					{
						count++;
						if (count <= 1)
							continue;

						line = line.trim();
						// The -1 limit keeps trailing empty fields, so a row ending in "||" still
						// counts eleven fields and passes the length check.
						String[] values = line.split("\\|", -1);
						MalwareCache cache = GetMalwareCacheFromLineImpl(values);
						if (cache != null)
							malwareArrayList.add(cache);
					}
				}
				finally
				{
					br.close();
				}

				if (!malwareArrayList.isEmpty())
				{
					Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
					realm.beginTransaction();
					realm.copyToRealmOrUpdate(malwareArrayList);
					realm.commitTransaction();
					realm.close();
					SaveAssetParsedStatus(context, true);
				}
			}
		}
		catch (IOException ie)
		{
			KLog.e(ie);
		}
	}

	/**
	 * Works in two steps: a GET on baseURL returns JSON with download_url and updated, and the
	 * file is downloaded only when no update date is stored or the server's date is later. For
	 * example, a stored date of 10:00:00 and a server date of 12:00:00 trigger a download, while
	 * equal dates do not. Network and JSON errors are thrown to UpdateCache.
	 */
	private static void ParseServerCache(Context context, String baseURL) throws IOException, JSONException
	{
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.url(baseURL)
				.get()
				.build();

		Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
		ResponseBody body = response.body();
		Date lastUpdated = null;
		String downloadURL = null;

		if (body != null)
		{
			if (response.isSuccessful())
			{
				JSONObject result = new JSONObject(body.string());
				downloadURL = result.optString("download_url", null);
				String dateString = result.optString("updated", null);
				if (dateString != null)
				{
					lastUpdated = GetMalwareCacheDateImpl(dateString);
				}
			}
			else
			{
				String errorLog = body.string();
				KLog.e(errorLog);
			}
		}

		// Without a stored date the download runs even if the server sent no readable date.
		Date dbLastUpdated = GetLastUpdated(context);
		if (dbLastUpdated == null || (lastUpdated != null && lastUpdated.after(dbLastUpdated)))
		{
			if (!TextUtils.isEmpty(downloadURL))
			{
				client = new OkHttpClient();
				request = new Request.Builder()
						.url(downloadURL)
						.get()
						.build();

				response = FirebasePerfOkHttpClient.execute(client.newCall(request));

				body = response.body();

				List<MalwareCache> malwareArrayList = new ArrayList<>();

				if (response.isSuccessful())
				{
					if (body != null)
					{
						int count = 0;
						// The downloaded file is split on newlines and, like the asset, its first
						// line is skipped as a header.
						String[] lines = body.string().split("\n");
						for (String l : lines)
						{
							count++;
							if (count <= 1)
								continue;

							l = l.trim();
							String[] values = l.split("\\|", -1);
							MalwareCache cache = GetMalwareCacheFromLineImpl(values);
							if (cache != null)
								malwareArrayList.add(cache);
						}
					}
					// The fetch time and update date are saved only after a successful download,
					// so a failed download, a missing URL or an unchanged date leaves the
					// timestamp as it was and the next UpdateCache queries the server again.
					SaveLastFetched(context, System.currentTimeMillis(), lastUpdated);
				}
				if (!malwareArrayList.isEmpty())
				{
					Realm realm = Realm.getInstance(EngineModule.GetConfiguration());
					realm.beginTransaction();
					realm.copyToRealmOrUpdate(malwareArrayList);
					realm.commitTransaction();
					realm.close();
				}
			}
		}
	}

	/**
	 * Runs network calls on the calling thread. The fixed records are written first, so any later
	 * asset or server row with the same key replaces them; the server step is skipped when a fetch
	 * was recorded less than six hours ago.
	 */
	public static void UpdateCache(Context context, String baseURL)
	{
		SaveInitial();

		ParseAssetCache(context);

		long timestamp  = GetLastFetchedTimestamp(context);
		if(timestamp == -1 || (System.currentTimeMillis() - timestamp) >= FETCH_INTERVAL)
		{
			try
			{
				ParseServerCache(context, baseURL);

			}
			catch (IOException ie)
			{
				KLog.e(ie);
			}
			catch (JSONException je)
			{
				KLog.e(je);
			}
		}
	}

	/**
	 * Writes six fixed records on every call: four with a store installer source, a certificate
	 * hash and zero positives out of 60, and two marked malicious with no source or certificate
	 * hash.
	 */
	public static void SaveInitial()
	{
		List<MalwareCache> initialCaches= new ArrayList<>();
		Realm realm = Realm.getInstance(EngineModule.GetConfiguration());

		MalwareCache cache = new MalwareCache();
		cache.setPackageName("com.concur.breeze");
		cache.setVersion("2018090712");
		cache.setSource("com.android.vending");
		cache.setSha256("7033c19494e5156541badf38dde832b777efcf601aceb170260fb41fe3326363");
		cache.addCertificateHash("d8b907fcd0d324c4ebdd102ef78600f7e626e6a2");
		cache.setVtPositives(0);
		cache.setVtTotal(60);
		cache.setConvictedBy(null);
		cache.setMalicious(false);
		cache.setDescription(null);
		cache.setFamily(null);
		initialCaches.add(cache);

		cache = new MalwareCache();
		cache.setPackageName("com.application.zomato");
		cache.setVersion("1710012290");
		cache.setSource("com.android.vending");
		cache.setSha256("9669634e5eeadd658e584241813522e70e4cc93aba82834c929bf265a17be925");
		cache.addCertificateHash("08b0e4fd1da1a2fd3084fa9b6ff4f9e6b389b371");
		cache.setVtPositives(0);
		cache.setVtTotal(60);
		cache.setConvictedBy(null);
		cache.setMalicious(false);
		cache.setDescription(null);
		cache.setFamily(null);
		initialCaches.add(cache);

		cache = new MalwareCache();
		cache.setPackageName("in.swiggy.android");
		cache.setVersion("308");
		cache.setSource("com.android.vending");
		cache.setSha256("d9e24168fa53696f67adc29967b16801dacf26a24fc1b8d41439c76a59d09c22");
		cache.addCertificateHash("1d55c1a861e5211af08b1c1b6dc3c989412a04a9");
		cache.setVtPositives(0);
		cache.setVtTotal(60);
		cache.setConvictedBy(null);
		cache.setMalicious(false);
		cache.setDescription(null);
		cache.setFamily(null);
		initialCaches.add(cache);

		cache = new MalwareCache();
		cache.setPackageName("com.skype.raider");
		cache.setVersion("134314067");
		cache.setSource("com.android.vending");
		cache.setSha256("251a06b4cb7255799b05e2c691857c9d512f0ad87a606a9b0f3cec20bf5eacc5");
		cache.addCertificateHash("771807d1b8414d6989e7d8ef0b9797243b931f95");
		cache.setVtPositives(0);
		cache.setVtTotal(60);
		cache.setConvictedBy(null);
		cache.setMalicious(false);
		cache.setDescription(null);
		cache.setFamily(null);
		initialCaches.add(cache);

		cache = new MalwareCache();
		cache.setPackageName("com.wipe.mal");
		cache.setVersion("134314067");
		cache.setSha256("ed0b2b40daafd7486f8dea5745a69dc1de810bc2f3dffe73b00cdd4b99dbff3d");
		cache.setVtPositives(0);
		cache.setVtTotal(60);
		cache.setConvictedBy("scorpion");
		cache.setMalicious(true);
		cache.setDescription(null);
		cache.setFamily(null);
		initialCaches.add(cache);

		cache = new MalwareCache();
		cache.setPackageName("com.bugsec.callsmonitor");
		cache.setVersion("134314067");
		cache.setSha256("d24917ec10ae52bd5a39717d984e46f8cd13099db7153bfc95509cfd456bed91");
		cache.setVtPositives(0);
		cache.setVtTotal(60);
		cache.setConvictedBy("scorpion");
		cache.setMalicious(true);
		cache.setDescription(null);
		cache.setFamily(null);
		initialCaches.add(cache);

		realm.beginTransaction();
		realm.copyToRealmOrUpdate(initialCaches);
		realm.commitTransaction();
		realm.close();
	}

	/**
	 * Returns null when the text does not parse, which ParseServerCache treats as the server
	 * giving no date.
	 */
	private static Date GetMalwareCacheDateImpl(String dateText)
	{
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// UTC, as ToStringDate writes it
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return format.parse(dateText);
		}
		catch (ParseException pe)
		{
			KLog.e(pe);
			return null;
		}
	}

	/**
	 * The output is read back by GetMalwareCacheDateImpl with the same pattern and zone, so the
	 * value survives the round trip to the second.
	 */
	private static String ToStringDate(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		// A reply without a readable date stores none, so the next fetch downloads again.
		return date != null ? format.format(date) : null;
	}
}
