/*
 * Sends the installed-app list to a remote insight service in one bulk request and turns the
 * per-app answers into threat records. serverCheck builds a Retrofit service from the ApiClient
 * set up at construction and hands the apps to serverCheckImpl. serverCheckImpl attaches the
 * insight sources to each app, runs the call synchronously, and passes each source result to
 * checkRepackaged, checkVTMalicious or checkDeepThinker from the AppCheck parent. The Boolean in
 * the returned pair tells whether the server exchange succeeded.
 */
package com.zennorex.active.shield.engine.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.zennorex.active.shield.engine.api.ApiClient;
import com.zennorex.active.shield.engine.api.AppList;
import com.zennorex.active.shield.engine.api.AppWithInsight;
import com.zennorex.active.shield.engine.api.ApplicationsApi;
import com.zennorex.active.shield.engine.api.InsightSource;
import com.zennorex.active.shield.engine.model.App;
import com.zennorex.active.shield.engine.threat.AppThreat;
import com.socks.library.KLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Retrofit;

public class AppServerCheck extends AppCheck
{
	private ApiClient  mAPIClient;
	private String     mAppInsightURL;
	private String     mDeviceToken;
	private String     mAgentPackageName;

	/**
	 * mAppInsightURL must be assigned before initAPIClient runs, because that method reads it to
	 * pick the endpoint; mVTRatio is the field inherited from AppCheck.
	 */
	public AppServerCheck(Context context, String appInsightURL, float vtRatio, String deviceToken, String agentPackageName)
	{
		super(context, vtRatio);
		mVTRatio = vtRatio;
		mDeviceToken = deviceToken;
		mAgentPackageName = agentPackageName;
		mAppInsightURL = appInsightURL;
		initAPIClient();
	}

	public float getVTRatio()
	{
		return mVTRatio;
	}

	public void setVTRatio(float vtRatio)
	{
		mVTRatio = vtRatio;
	}

	/**
	 * A null URL falls back to the built-in endpoint, which is given a trailing slash when it
	 * lacks one; a supplied URL is used exactly as passed. The date pattern reads offset times to
	 * the second, with the offset written as Z or a signed hour such as +01.
	 */
	private void initAPIClient()
	{
		String url = mAppInsightURL;
		if (mAppInsightURL == null)
		{
			url = ApiClient.INSIGHT_APP_ENDPOINT_DEV;
			url = ApiClient.INSIGHT_APP_ENDPOINT_PROD;
			if (!url.endsWith("/")) url += "/";
		}
		mAPIClient = new ApiClient(url);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
		mAPIClient.setOffsetDateTimeFormat(formatter);
		// The interceptor runs on every request made through this client and rebuilds it with the
		// same method and body; header() replaces any value already present, and the device token
		// header is left out while the token is null.
		mAPIClient.getOkBuilder().addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request original = chain.request();

				// Request customization: add request headers
				Request.Builder requestBuilder = original.newBuilder()
						.header("X-Agent-Package-Name", mAgentPackageName)
						.method(original.method(), original.body());
				if (mDeviceToken != null)
					requestBuilder.header("X-Device-Token", mDeviceToken);

				Request request = requestBuilder.build();
				return chain.proceed(request);
			}
		});
	}

	/**
	 * An empty list returns (true, empty list) without any network call. On a failed exchange the
	 * result is false with an empty list, so callers cannot tell a failure from a clean scan by
	 * the list alone.
	 */
	public Pair<Boolean, List<AppThreat>> serverCheck(ArrayList<App> appList, HashMap<String, String> deepInsightInfo, boolean readOnly)
	{
		List<AppThreat> detectedApps = new ArrayList<>();
		Pair<Boolean, List<AppThreat>> result = new Pair<>(true, detectedApps);

		if (appList.isEmpty())
			return result;
		// A new Retrofit adapter and service are built on each call from the shared client
		// builder.
		Retrofit retrofit = mAPIClient.getAdapterBuilder().build();
		ApplicationsApi apiService = retrofit.create(ApplicationsApi.class);

		Pair<Boolean, List<AppThreat>> apiResult = serverCheckImpl(apiService, appList.toArray(new App[0]), deepInsightInfo, readOnly);
		if (!apiResult.first)
		{
			return new Pair<>(false, detectedApps);
		}
		// result was created around detectedApps, so filling the list here is what the returned
		// pair carries.
		detectedApps.addAll(apiResult.second);

		if(!detectedApps.isEmpty())
		{
			KLog.d("App Threats found -> " + detectedApps.size());
			KLog.d(detectedApps.toString());
		}
		return result;
	}

	/**
	 * result starts as false and becomes true only after an HTTP success, so exceptions and error
	 * codes both report failure.
	 */
	private Pair<Boolean, List<AppThreat>> serverCheckImpl(ApplicationsApi apiService, App[] appList, HashMap<String, String> deepInsightInfo, boolean readOnly)
	{
		List<AppThreat> detectedApps = new ArrayList<>();
		Pair<Boolean, List<AppThreat>> result = new Pair<>(false, detectedApps);

		AppList applicationsList = new AppList();
		for (App app : appList)
		{
			// Apps with neither a version code nor a SHA-256 are not sent and cannot produce a
			// threat.
			if (TextUtils.isEmpty(app.getVersionCode()) && TextUtils.isEmpty(app.getSHA256()))
				continue;

			AppWithInsight appWithInsight = new AppWithInsight();
			appWithInsight.setBundleId(app.getPackageName());
			appWithInsight.setPlatform(AppWithInsight.PlatformEnum.ANDROID);
			appWithInsight.setSha256(app.getSHA256());
			appWithInsight.setVersion(app.getVersionCode());

			// The Play processor source is requested only for apps not installed by the Play Store
			// installer that are neither system nor preloaded; a sideloaded app with a null
			// installer gets it, while a Play-installed app is sent with VirusTotal alone.
			if((app.getInstallationSource() == null ||
					!app.getInstallationSource().equals("com.android.vending"))
					&& !app.isSystemApp() && !app.isPreloaded())
			{
				InsightSource source = new InsightSource();
				source.setName(InsightSource.NameEnum.GOOGLEPLAYPROCESSOR);
				source.setReadOnly(readOnly);
				appWithInsight.addSourcesItem(source);
			}

			InsightSource source = new InsightSource();
			source.setName(InsightSource.NameEnum.VIRUSTOTAL);
			source.setReadOnly(readOnly);
			appWithInsight.addSourcesItem(source);

			// The deep-analysis source is added only when the map holds a non-empty binary URL
			// keyed by this app's SHA-256.
			if (deepInsightInfo != null)
			{
				String binaryUrl = deepInsightInfo.get(app.getSHA256());
				if (!TextUtils.isEmpty(binaryUrl))
				{
					KLog.d("Requesting deep thinker for " + app.getPackageName(), binaryUrl);
					appWithInsight.setBinaryUrl(binaryUrl);
					source = new InsightSource();
					source.setName(InsightSource.NameEnum.DEEPTHINKER);
					source.setReadOnly(readOnly);
					appWithInsight.addSourcesItem(source);
				}
			}

			applicationsList.addApplicationsItem(appWithInsight);
		}

		Call<AppList> call = apiService.applicationsBulkAdd(applicationsList);
		try
		{
			// execute() blocks the calling thread until the server answers or the connection
			// fails.
			retrofit2.Response<AppList> httpResult = call.execute();
			if (httpResult.isSuccessful())
			{
				AppList parsedResult = httpResult.body();
				if (parsedResult != null && parsedResult.getApplications() != null)
				{
					for (int i = 0; i < parsedResult.getApplications().size(); i++)
					{
						AppWithInsight insightResult = parsedResult.getApplications().get(i);
						// Response entries are matched back to the local App by bundle id through
						// a linear search of the sent array.
						App app = appList[searchApp(appList, insightResult.getBundleId())];
						// Each break leaves the source loop at the first source that yields a
						// threat, so one response entry adds at most one threat.
						for (int j = 0; j < insightResult.getSources().size(); j++)
						{
							String value = insightResult.getSources().get(j).getResult();
							if (value == null)
								continue;

							if (insightResult.getSources().get(j).getName().equals(InsightSource.NameEnum.GOOGLEPLAYPROCESSOR))
							{
								AppThreat appThreat = checkRepackaged(app, value);
								if (appThreat != null)
								{
									detectedApps.add(appThreat);
									break;
								}
							}

							if (insightResult.getSources().get(j).getName().equals(InsightSource.NameEnum.VIRUSTOTAL))
							{
								AppThreat appThreat = checkVTMalicious(app, value);
								if (appThreat != null)
								{
									detectedApps.add(appThreat);
									break;
								}
							}

							if (insightResult.getSources().get(j).getName().equals(InsightSource.NameEnum.DEEPTHINKER))
							{
								AppThreat appThreat = checkDeepThinker(app, value);
								if (appThreat != null)
								{
									detectedApps.add(appThreat);
									break;
								}
							}
						}
					}
				}
				// Success is reported even when the body or its application list is null, giving
				// an empty threat list.
				result = new Pair<>(true, detectedApps);
			}
			else
			{
				ResponseBody errorBody = httpResult.errorBody();
				if (errorBody != null)
				{
					KLog.e(errorBody.string());
				}
			}
		}
		catch (IOException e)
		{
			KLog.e(e);
		}
		return result;
	}

	/**
	 * Returns the index of the first app whose package name equals the given one, or -1 when there
	 * is none; each lookup scans the whole array.
	 */
	private int searchApp(App[] appList, String packageName)
	{
		for (int i = 0; i < appList.length; i++)
		{
			if (appList[i].getPackageName().equals(packageName))
			{
				return i;
			}
		}

		return -1;
	}
}
