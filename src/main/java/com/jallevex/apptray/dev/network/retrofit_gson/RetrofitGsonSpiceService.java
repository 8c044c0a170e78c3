package com.jallevex.apptray.dev.network.retrofit_gson;

import android.app.Application;

import com.google.gson.GsonBuilder;
import com.octo.android.robospice.c.c_2;

import java.util.concurrent.CopyOnWriteArrayList;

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
    public final com.octo.android.robospice.c.a_2 a(Application application) throws com.octo.android.robospice.c.a.a_2 {
        com.octo.android.robospice.c.a_2 cacheManager = new com.octo.android.robospice.c.a_2();
        // The persister uses getConverter, so it shares the converter instance this service
        // caches.
        com.octo.android.robospice.c.d.b_2 persister = new com.octo.android.robospice.c.d.b_2(application, getConverter());
        cacheManager.b_4.add(persister);
        // The cast requires the persister to be a c_2. Its list starts empty, and
        // CopyOnWriteArrayList can be iterated while it is being changed.
        cacheManager.c.put((c_2) persister, new CopyOnWriteArrayList<>());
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
