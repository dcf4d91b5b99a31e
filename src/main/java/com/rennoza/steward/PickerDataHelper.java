/*
 * Turns a province, city and district, given either by name or by numeric id, into their positions
 * in three nested lists, and also serves those lists to a picker. Lists are read from the static
 * RegionCache: `provinces`, `citiesByProvince` keyed by province id, and `districtsByCity` keyed
 * by city id. At each level the cache is checked first. Only on a miss is network availability
 * checked, and then DataCallback fetches the level. A lookup walks province, then city, then
 * district, carrying the indexes found so far. It ends in one `onSuccess` or `onFailed` on the
 * caller's Callback2.
 */
package com.rennoza.steward;

import android.content.Context;

import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.District;
import com.ixritec.scene.bean.Province;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state; all methods are static and share data only through RegionCache, so
 * results depend on what earlier fetches or other code have put there.
 */
public class PickerDataHelper {

    /**
     * Used as the log tag only in loadDistricts; loadCities logs under literal tags instead.
     */
    private static String TAG = "e";

    /**
     * 请求区域数据
     *
     * @param context      上下文
     * @param provinceName 省份名称
     * @param cityName     城市名称
     * @param districtName 区县名称
     * @param callback     所需数据信息
     */
    public static void getAreaIndexes(Context context, String provinceName, String cityName, String districtName, DataCallback.Callback2 callback) {
        // An empty province cache triggers a fetch. A non-empty one is used as it stands and is
        // never refreshed here.
        if (RegionCache.provinces.size() == 0) {
            // The network check runs before any fetch, so an offline device gets the localized
            // "network unavailable" string instead of a request.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (callback != null) {
                    callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
                }
                return;
            }
            // The fetched object is cast to List<Province> and handed to the same resolver used
            // for cached data, so both paths share one matching rule.
            DataCallback.fetchProvinces(new DataCallback.Callback2() {
                @Override
                public void onSuccess(Object data) {
                    resolveProvinceByName(context, (List<Province>) data, provinceName, cityName, districtName, callback);
                }

                @Override
                public void onFailed(String message) {
                    if (callback != null) callback.onFailed(message);
                }
            });


        } else {
            // Cached path: no network check is needed because nothing is fetched at this level.
            resolveProvinceByName(context, RegionCache.provinces, provinceName, cityName, districtName, callback);
        }
    }

    /**
     * Finds the province's position in data, then gets that province's cities from cache or
     * network and passes the search on to the city level. The index, not the id, is what finally
     * reaches the caller.
     */
    private static void resolveProvinceByName(Context context, List<Province> data, String provinceName, String cityName, String districtName, DataCallback.Callback2 callback) {
        // A null or empty list ends the chain with an empty failure message rather than an index.
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }
        //找到对应的provinceIndex
        int provinceIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            // Matching is substring containment of the list entry's name within the input, not
            // equality. For example, input "广东省" matches an entry named "广东". The first entry in
            // list order whose name occurs in the input wins. A null provinceName, or a null entry
            // name, throws NullPointerException.
            if (provinceName.contains(data.get(i).getProvinceName())) {
                provinceIndex = i;
                break;
            }
        }

        // Copied into a final local so the anonymous fetch callback below can capture it.
        final int pi = provinceIndex;
        if (pi == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }

        // The city cache is keyed by province id, so the matched entry's id is read here, while pi
        // stays as the position to report.
        int provinceId = data.get(provinceIndex).getProvinceId();
        // containsKey is true even for a key mapped to null. That null list then reaches
        // resolveCityByName, which reports failure.
        if (RegionCache.citiesByProvince.containsKey(provinceId)) {
            List<City> cityList = RegionCache.citiesByProvince.get(provinceId);
            resolveCityByName(context, pi, cityList, cityName, districtName, callback);

            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        // On fetch failure the upstream message is replaced by an empty string, unlike the
        // province-level fetch, which forwards it.
        DataCallback.fetchCities(provinceId, new DataCallback.Callback2() {
            @Override
            public void onSuccess(Object data) {
                resolveCityByName(context, pi, (List<City>) data, cityName, districtName, callback);
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) callback.onFailed("");
            }
        });
    }

    /**
     * Second level of the name lookup: locates cityName in the province's city list, then gets
     * that city's districts from cache or network. pi is passed through untouched for the final
     * result.
     */
    private static void resolveCityByName(Context context, int pi, List<City> data, String cityName, String districtName, DataCallback.Callback2 callback) {
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }
        //找到对应的cityIndex
        int cityIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            // Same containment rule as for provinces. Input "广州市" matches an entry "广州", and the
            // first matching entry in list order is taken.
            if (cityName.contains(data.get(i).getCityName())) {
                cityIndex = i;
                break;
            }
        }
        final int ci = cityIndex;
        if (ci == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }

        // Districts are cached per city id, so the id of the matched city, not its index ci, keys
        // the lookup.
        int cityId = data.get(ci).getCityId();
        if (RegionCache.districtsByCity.containsKey(cityId)) {
            List<District> districtList = RegionCache.districtsByCity.get(cityId);
            // The district step needs no Context because it never fetches or reads resources.
            resolveDistrictByName(pi, ci, districtList, districtName, callback);
            return;
        }


        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        // The province id for the request is read from RegionCache.provinces at position pi. This
        // requires pi to be a valid index into that cached list at the moment this runs.
        DataCallback.fetchDistricts(RegionCache.provinces.get(pi).getProvinceId(), cityId, new DataCallback.Callback2() {
            @Override
            public void onSuccess(Object data) {
                resolveDistrictByName(pi, ci, (List<District>) data, districtName, callback);
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) callback.onFailed("");

            }
        });


    }

    /**
     * @param data         区域数据
     * @param districtName districtName
     * @param callback     callback 返回位置信息 provinceIndex、cityIndex、districtIndex
     */
    private static void resolveDistrictByName(int pi, int ci, List<District> data, String districtName, DataCallback.Callback2 callback) {
        // Last level of the name lookup. Its result is positions only: for the third province,
        // first city and fifth district it reports {provinceIndex=2, cityIndex=0,
        // districtIndex=4}.
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }

        //找到对应的districtIndex
        int districtIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            if (districtName.contains(data.get(i).getDistrictName())) {
                districtIndex = i;
                break;
            }
        }

        if (districtIndex == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }
        int di = districtIndex;
        data.get(di).getDistrictId();

        // The caller reads the result by these exact string keys. Values are list positions, not
        // region ids.
        Map<String, Integer> map = new HashMap<>();

        map.put("provinceIndex", pi);
        map.put("cityIndex", ci);
        map.put("districtIndex", di);
        if (callback != null) {
            callback.onSuccess(map);
        }


    }

    /**
     * @param pi       已知的省份所在的位置信息
     * @param ci       已知的城市所在的位置信息
     * @param callback 地区数据
     */
    public static void loadDistricts(Context context, int pi, int ci, DataCallback.Callback2 callback) {
        // Returns the district list for a city given by positions rather than names. It requires
        // RegionCache.provinces to hold index pi, or get throws IndexOutOfBoundsException, since
        // provinces are never fetched here.
        LogUtils.logWarn(TAG, "======provinceIndex = " + pi);
        LogUtils.logWarn(TAG, "======cityIndex = " + ci);
        int provinceId = RegionCache.provinces.get(pi).getProvinceId();
        // A null here means this province's cities were never cached. Unlike loadCities, this
        // method then fails instead of fetching cities.
        List<City> cityList = RegionCache.citiesByProvince.get(provinceId);
        if (cityList == null) {
            LogUtils.logWarn("========", "=======error");
            if (callback != null) {
                callback.onFailed("");
            }
            return;
        }
        LogUtils.logWarn(TAG, "======provinceId = " + provinceId);
        // ci must be a valid index into the cached city list; an out-of-range value throws
        // IndexOutOfBoundsException.
        int cityId = cityList.get(ci).getCityId();
        LogUtils.logWarn(TAG, "======cityIndex = " + cityId);
        // A cache hit hands the caller the very list object stored in districtsByCity, so changes
        // the caller makes to it are seen by later lookups.
        if (RegionCache.districtsByCity.containsKey(cityId)) {
            List<District> districtList = RegionCache.districtsByCity.get(cityId);
            if (callback != null) {
                callback.onSuccess(districtList);
            }
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        // Here the fetch failure message is passed through unchanged, so the caller can show the
        // upstream reason.
        DataCallback.fetchDistricts(provinceId, cityId, new DataCallback.Callback2() {

            @Override
            public void onSuccess(Object data) {
                if (callback != null) {
                    callback.onSuccess((List<District>) data);
                }
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) {
                    callback.onFailed(message);
                }
            }
        });


    }


    /**
     * @param context 上下文
     * @param pi      已知的省份所在的位置信息
     * @param callback 地区数据
     */
    public static void loadCities(Context context, int pi, DataCallback.Callback2 callback) {
        // Like loadDistricts, this needs pi in range of the cached province list. On a city-cache
        // miss it fetches the cities instead of failing.
        int provinceId = RegionCache.provinces.get(pi).getProvinceId();
        LogUtils.logWarn("====", "======sss=====provinceIndex==" +pi);
        LogUtils.logWarn("====", "======sss====provinceId===" +provinceId);
        // A cache hit returns the stored list object itself for the picker to display.
        if (RegionCache.citiesByProvince.containsKey(provinceId)) {
            List<City> cityList = RegionCache.citiesByProvince.get(provinceId);
            if (callback != null) {
                callback.onSuccess(cityList);
            }
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        DataCallback.fetchCities(provinceId, new DataCallback.Callback2() {

            @Override
            public void onSuccess(Object data) {
                if (callback != null) {
                    callback.onSuccess((List<City>) data);
                }
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) {
                    callback.onFailed(message);
                }
            }
        });
    }


    /**
     * 请求区域数据
     *
     * @param context  上下文
     * @param callback 所需数据信息
     */
    public static void loadProvinces(Context context, DataCallback.Callback2 callback) {
        // Same cache-or-fetch rule as getAreaIndexes, but it hands back the whole province list
        // instead of searching it.
        if (RegionCache.provinces.size() == 0) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (callback != null) {
                    callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
                }
                return;
            }
            DataCallback.fetchProvinces(new DataCallback.Callback2() {


                @Override
                public void onFailed(String message) {
                    if (callback != null) {
                        callback.onFailed(message);
                    }
                }

                @Override
                public void onSuccess(Object data) {
                    if (callback != null) {
                        callback.onSuccess((List<Province>) data);
                    }
                }
            });
        } else {
            if (callback != null) {
                // The cached list object itself is returned, not a copy.
                callback.onSuccess(RegionCache.provinces);
            }
        }
    }

    /**
     * 请求区域数据
     *
     * @param context    上下文
     * @param provinceId 省份ID
     * @param cityId     城市ID
     * @param districtId 区县ID
     * @param callback   所需数据信息
     */
    public static void selectProvinceById(Context context, int provinceId, int cityId, int districtId, DataCallback.Callback2 callback) {
        // Id-based twin of getAreaIndexes: the same three-level walk and the same index map on
        // success, but each level is matched by exact id equality instead of name containment.
        if (RegionCache.provinces.size() == 0) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (callback != null) {
                    callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
                }
                return;
            }
            DataCallback.fetchProvinces(new DataCallback.Callback2() {
                @Override
                public void onSuccess(Object data) {
                    resolveProvinceById(context, (List<Province>) data, provinceId, cityId, districtId, callback);
                }

                @Override
                public void onFailed(String message) {
                    if (callback != null) callback.onFailed(message);
                }
            });


        } else {
            resolveProvinceById(context, RegionCache.provinces, provinceId, cityId, districtId, callback);
        }
    }

    /**
     * Finds the position of provinceId in data, then resolves cities from cache or network.
     */
    private static void resolveProvinceById(Context context, List<Province> data, int provinceId, int cityId, int districtId, DataCallback.Callback2 callback) {
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }
        //找到对应的provinceIndex
        int provinceIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            // Exact id match. If ids repeat, the first occurrence in list order gives the index.
            if (provinceId == data.get(i).getProvinceId()) {
                provinceIndex = i;
                break;
            }
        }

        final int pi = provinceIndex;
        if (pi == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }


        // The input provinceId keys the city cache directly, since a match proves it equals the
        // found entry's id.
        if (RegionCache.citiesByProvince.containsKey(provinceId)) {
            List<City> cityList = RegionCache.citiesByProvince.get(provinceId);
            resolveCityById(context, pi, cityList, cityId, districtId, callback);

            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        // As in the name path, a city fetch failure reports an empty message.
        DataCallback.fetchCities(provinceId, new DataCallback.Callback2() {
            @Override
            public void onSuccess(Object data) {
                resolveCityById(context, pi, (List<City>) data, cityId, districtId, callback);
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) callback.onFailed("");
            }
        });
    }

    /**
     * 请求区域数据
     *
     * @param context      上下文
     * @param provinceName 省份名称
     * @param callback     所需数据信息
     */
    public static void selectProvinceByName(Context context, String provinceName, DataCallback.Callback2 callback) {
        // Matches a single string at all three levels. A full address such as "广东省广州市天河区" contains
        // the province, city and district names, so one input can locate every level.
        if (RegionCache.provinces.size() == 0) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                if (callback != null) {
                    callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
                }
                return;
            }
            DataCallback.fetchProvinces(new DataCallback.Callback2() {
                @Override
                public void onSuccess(Object data) {
                    // Only the name string and the callback travel down the chain; no separate
                    // city or district name exists on this path.
                    matchProvinceByName(context, provinceName, (List<Province>) data, callback);
                }

                @Override
                public void onFailed(String message) {
                    if (callback != null) callback.onFailed(message);
                }
            });


        } else {
            matchProvinceByName(context, provinceName, RegionCache.provinces, callback);
        }
    }

    /**
     * Second level of the id lookup: finds cityId in the city list, then gets its districts from
     * cache or network.
     */
    private static void resolveCityById(Context context, int pi, List<City> data, int cityId, int districtId, DataCallback.Callback2 callback) {
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }

        int cityIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            if (cityId == data.get(i).getCityId()) {
                cityIndex = i;
                break;
            }
        }
        final int ci = cityIndex;
        if (ci == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }


        // cityId is used directly as the district-cache key, because a match proves it equals the
        // entry's id.
        if (RegionCache.districtsByCity.containsKey(cityId)) {
            List<District> districtList = RegionCache.districtsByCity.get(cityId);
            resolveDistrictById(pi, ci, districtList, districtId, callback);
            return;
        }


        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        // Like the name path, the request's province id comes from RegionCache.provinces at pi, so
        // pi must index that cached list.
        DataCallback.fetchDistricts(RegionCache.provinces.get(pi).getProvinceId(), cityId, new DataCallback.Callback2() {
            @Override
            public void onSuccess(Object data) {
                resolveDistrictById(pi, ci, (List<District>) data, districtId, callback);
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) callback.onFailed("");

            }
        });
    }

    /**
     * Final id level: maps districtId to its position and reports the three positions under the
     * same keys as the name path.
     */
    private static void resolveDistrictById(int pi, int ci, List<District> data, int districtId, DataCallback.Callback2 callback) {
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }

        //找到对应的districtIndex
        int districtIndex = -1;
        // Exact equality on district id, with the first match in list order winning.
        for (int i = 0; i < data.size(); i++) {
            if (districtId == data.get(i).getDistrictId()) {
                districtIndex = i;
                break;
            }
        }

        if (districtIndex == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }
        int di = districtIndex;

        Map<String, Integer> map = new HashMap<>();

        map.put("provinceIndex", pi);
        map.put("cityIndex", ci);
        map.put("districtIndex", di);
        if (callback != null) {
            callback.onSuccess(map);
        }

    }

    /**
     * Province step of the single-string lookup. The same provinceName string is then passed on as
     * the city name and later as the district name.
     */
    private static void matchProvinceByName(Context context, String provinceName, List<Province> data, DataCallback.Callback2 callback) {
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");

            return;
        }
        //找到对应的provinceIndex
        int provinceIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            // Containment against the whole input string: "广东省广州市天河区" contains "广东", so that entry
            // matches.
            if (provinceName.contains(data.get(i).getProvinceName())) {
                provinceIndex = i;
                break;
            }
        }

        final int pi = provinceIndex;
        if (pi == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }

        int provinceId = data.get(provinceIndex).getProvinceId();
        if (RegionCache.citiesByProvince.containsKey(provinceId)) {
            List<City> cityList = RegionCache.citiesByProvince.get(provinceId);
            // provinceName fills the cityName parameter, so the city search looks in the same full
            // string.
            matchCityByName(context, provinceName, pi, cityList, callback);

            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        // Fetched cities feed the same city step as cached ones. A fetch failure reports an empty
        // message.
        DataCallback.fetchCities(provinceId, new DataCallback.Callback2() {
            @Override
            public void onSuccess(Object data) {
                matchCityByName(context, provinceName, pi, (List<City>) data, callback);
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) callback.onFailed("");
            }
        });
    }

    /**
     * The cityName parameter here holds the whole input string from selectProvinceByName. A city
     * matches when its name appears anywhere in that string.
     */
    private static void matchCityByName(Context context, String cityName, int pi, List<City> data, DataCallback.Callback2
            callback) {
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }
        //找到对应的cityIndex
        int cityIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            if (cityName.contains(data.get(i).getCityName())) {
                cityIndex = i;
                break;
            }
        }
        final int ci = cityIndex;
        if (ci == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }

        int cityId = data.get(ci).getCityId();
        // The city's id keys the district cache. On a hit, no network check or fetch happens.
        if (RegionCache.districtsByCity.containsKey(cityId)) {
            List<District> districtList = RegionCache.districtsByCity.get(cityId);
            // The same full string goes on as the district name, so the district is found by
            // containment in it too.
            matchDistrictByName(cityName, pi, ci, districtList, callback);
            return;
        }


        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onFailed(context.getResources().getString(R.string.tip_network_unavailable));
            }
            return;
        }
        // Same precondition as the other district fetches: pi must index RegionCache.provinces.
        DataCallback.fetchDistricts(RegionCache.provinces.get(pi).getProvinceId(), cityId, new DataCallback.Callback2() {
            @Override
            public void onSuccess(Object data) {
                matchDistrictByName(cityName, pi, ci, (List<District>) data, callback);
            }

            @Override
            public void onFailed(String message) {
                if (callback != null) callback.onFailed("");

            }
        });


    }

    /**
     * The districtName parameter holds the full input string. The first district, in list order,
     * whose name occurs in it gives the index.
     */
    private static void matchDistrictByName(String districtName, int pi, int ci, List<District> data, DataCallback.Callback2 callback) {
        if (data == null || data.size() == 0) {
            if (callback != null) callback.onFailed("");
            return;
        }

        //找到对应的districtIndex
        int districtIndex = -1;
        for (int i = 0; i < data.size(); i++) {
            if (districtName.contains(data.get(i).getDistrictName())) {
                districtIndex = i;
                break;
            }
        }

        if (districtIndex == -1) {
            if (callback != null) callback.onFailed("");
            return;
        }
        int di = districtIndex;
        data.get(di).getDistrictId();

        // Builds the same three-key position map as the other lookup paths, so callers can treat
        // results from any of them alike.
        Map<String, Integer> map = new HashMap<>();

        map.put("provinceIndex", pi);
        map.put("cityIndex", ci);
        map.put("districtIndex", di);
        if (callback != null) {
            callback.onSuccess(map);
        }


    }

}
