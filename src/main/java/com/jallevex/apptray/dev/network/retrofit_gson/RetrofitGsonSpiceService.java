package com.jallevex.apptray.dev.network.retrofit_gson;

import android.app.Application;

import com.google.gson.GsonBuilder;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.retrofit.RetrofitObjectPersisterFactory;

import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * A {@link RetrofitSpiceService} whose cache persister and converter use Gson.
 * <p/>
 * Subclasses must implement {@link #getApiEndpoint()}.
 */
public abstract class RetrofitGsonSpiceService extends RetrofitSpiceService {

    /**
     * Creates the cache manager used by this service, with a single persister
     * built on the converter of this service.
     *
     * @param application The application object.
     * @return the cache manager.
     */
    @Override
    public final CacheManager createCacheManager(Application application) throws CacheCreationException {
        CacheManager cacheManager = new CacheManager();
        // The persister uses getConverter, so it shares the converter instance this service
        // caches.
        RetrofitObjectPersisterFactory persister = new RetrofitObjectPersisterFactory(application, getConverter());
        cacheManager.addPersister(persister);
        return cacheManager;
    }

    /**
     * @return a Gson converter to execute automatically pojo/json
     * conversions.
     */
    @Override
    protected final Converter createConverter() {
        // Gson with default settings maps fields to JSON keys under their exact Java names and
        // leaves out null fields when writing.
        return new GsonConverter(new GsonBuilder().create());
    }
}
