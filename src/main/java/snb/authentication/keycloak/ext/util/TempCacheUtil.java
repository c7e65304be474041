/*
 * Caches feature lists in a static two-level map keyed by realm and then site id. Each list is
 * loaded from that realm's login service on its first request, and later calls are served from
 * memory. Lookup by feature id scans the cached list.
 */
package snb.authentication.keycloak.ext.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import snb.authentication.keycloak.ext.exception.FeatureNotFoundException;
import snb.authentication.keycloak.ext.model.AmFeature;
import snb.authentication.keycloak.ext.service.SnpLoginService;
import snb.authentication.keycloak.ext.service.SnpServiceFactory;

public class TempCacheUtil {
    /**
     * Entries are only added here and never removed or refreshed, so a loaded list stays for the
     * life of the class.
     */
    private static Map<String,Map<String,List<AmFeature>>> allFeatureMap = new ConcurrentHashMap<>();
    public static List<AmFeature> getAllFeatures(String siteId, String realm) throws Exception {
        Map<String,List<AmFeature>> realmMap = allFeatureMap.get(realm);
        if(realmMap==null){
            realmMap=new ConcurrentHashMap<>();
            allFeatureMap.put(realm,realmMap);
        }
        // Only a missing site entry triggers a service call.
        if(realmMap.get(siteId) == null){
            SnpLoginService service= SnpServiceFactory.getInstance(realm);
            List<AmFeature> amFeatures = service.getAllFeatures(siteId,realm);
            realmMap.put(siteId,amFeatures);
        }
        return realmMap.get(siteId);
    }
    public static AmFeature getByFeatureIdAndSiteId(String featureId, String siteId, String realm) throws Exception {
        List<AmFeature> amFeatures = getAllFeatures(siteId, realm);
        AmFeature found = null;
        for(AmFeature feature:amFeatures){
            // The first feature whose id matches wins.
            if(feature.getId().equals(featureId)){
                found=feature;
                break;
            }
        }
        // An empty list or no match ends here, so callers get an exception rather than null.
        if(found==null) throw new FeatureNotFoundException("Feature Id "+featureId+" IN SITE "+siteId+": NOT FOUND");
        return found;
    }
}
