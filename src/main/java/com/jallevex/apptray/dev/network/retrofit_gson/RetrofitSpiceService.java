package com.jallevex.apptray.dev.network.retrofit_gson;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.jallevex.apptray.dev.model.APIRequester;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.RestAdapter;
import retrofit.converter.Converter;

/**
 * A {@link SpiceService} that support Retrofit conversion context usage. This
 * service allows enabling retrofit services such as json conversion.
 *
 * This service builds a RestAdapter with the selected endpoint.
 * Concrete implementations must provide the API endpoint and the converter
 * they want to use.
 * <p/>
 * Subclasses must implement {@link #getApiEndpoint()} to define which URL will
 * be used and {@link #createConverter()} to give a {@link Converter}.
 * 
 */
public abstract class RetrofitSpiceService extends SpiceService {

	// ///////////////////////////////////////////////////////
	// Cache
	// ///////////////////////////////////////////////////////

	/**
	 * Keep service instances in memory. Each service can be accessed through
	 * its class.
	 */
	private Map<Class<?>, Object> serviceCache = new HashMap<Class<?>, Object>();

	/**
	 * {@link RestAdapter} used to make API calls.
	 */
	private RestAdapter restAdapter;

	/**
	 * {@link Converter} provided by {@link #createConverter()} method.
	 */
	private Converter converter;

	/**
	 * This method determines the retrofit API endpoint used by this service.
	 * 
	 * @return the {@link RestAdapter} API endpoint.
	 */
	protected abstract String getApiEndpoint();

	/**
	 * Only Retrofit requests get a service attached. All requests go on to super.addRequest either
	 * way.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final void addRequest(CachedSpiceRequest<?> request,
			Set<RequestListener<?>> listRequestListener) {
		/**
		 * Add a parameter to requests to make them work with Retrofit. Retrofit
		 * requests are done using services (obtained via the restAdapter).
		 */
		if (request.getSpiceRequest() instanceof RetrofitSpiceRequest) {
			RetrofitSpiceRequest retrofitRequest = (RetrofitSpiceRequest) request.getSpiceRequest();

            Class retrofitInterfaceClass = retrofitRequest.getRetrofitedInterfaceClass();
			// Services are built once per interface class and reused; a null lookup means none
			// exists yet for this class.
			Object retrofitService = serviceCache.get(retrofitInterfaceClass);
			if (retrofitService == null) {
                retrofitService = restAdapter.create(retrofitInterfaceClass);
				serviceCache.put(retrofitInterfaceClass, retrofitService);
			}
			// This is set before super.addRequest is called, so the request already holds its
			// service when it is passed on.
			retrofitRequest.setService(retrofitService);
		}

		super.addRequest(request, listRequestListener);
	}

	/**
	 * Create a {@link Converter} that can be used to map json objects to their
	 * pojo representation.
	 * 
	 * @return A Retrofit Converter.
	 */
	protected abstract Converter createConverter();

	/**
	 * @return the converter, created on first use.
	 */
	protected final Converter getConverter() {
		// createConverter runs once per service instance. If it returned null, it would be called
		// again on every use.
		if (converter == null) {
			converter = createConverter();
		}
		return converter;
	}

	@Override
	public void onCreate() {
		try {
			// If this throws, the next line is skipped and the service fails to start.
			super.onCreate();
			// The endpoint is read only here, so it stays fixed for the life of this service
			// instance.
			restAdapter = APIRequester.buildRestAdapter(getApiEndpoint());
		} catch (Exception e) {
			// Reported here with its cause rather than as a null adapter on the first request.
			throw new RuntimeException("Unable to create the service or its rest adapter", e);
		}
	}

}
