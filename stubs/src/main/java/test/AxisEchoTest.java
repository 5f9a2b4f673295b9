/*
 * Stand-in for the echo test shipped with the maker's CUD client library, which cannot be had.
 * Written from its callers in 006_cud (CUDClientCommunicationService.testAsynchron/testSynchron).
 */
package test;

import com.belmemex.cud.client.BelmemexAXISCUDService;
import com.belmemex.cud.client.exceptions.EAccDeniedException;
import com.belmemex.cud.client.network.packages.SearchResult;

/**
 * Checks that the directory answers a search request. An anonymous request must come back
 * refused (EAccDeniedException); any other outcome, such as an unusable store, fails the test.
 */
public class AxisEchoTest {

	public void testSearchRequest() throws Exception {
		try {
			SearchResult result = BelmemexAXISCUDService.getInstance(null).userSearch(null, null,
					new com.belmemex.cud.client.ISimpleCriteria() {
						public String getSearchText() {
							return "";
						}
					});
			throw new Exception("Anonymous search was answered with " + result.totalMatchingUsersCount + " users");
		} catch (EAccDeniedException e) {
			// the service is there and checks its callers
		}
	}
}
