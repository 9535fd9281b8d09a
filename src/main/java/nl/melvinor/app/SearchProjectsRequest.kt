package nl.melvinor.app

import nl.melvinor.app.data.network.ApiClient

import org.json.JSONObject

/** Projectzoek-call: ongeplande projecten (`attention=unplanned`) met zoekopdracht `q`. */
private suspend fun searchProjectsRequest(q: String, token: String): JSONObject =
    ApiClient.request("/api/v1/console/browse/projects?q=${q.urlEncode()}&attention=unplanned&page=1&page_size=10&sort=oldest", token = token)
