/*
 * Gson shape whose body field carries the service's upload size limits.
 */
package jp.veltaria.api.response;

import jp.veltaria.api.model.ServiceParameters;

/**
 * GET /api/service/parameters の応答。
 */
public class ServiceParametersResponse {

    public ServiceParameters body;

}
