/* Stand-in for the network kit's REST annotations, which RestClient.create reads. */
package com.huawei.hms.network.restclient.anno

annotation class GET

annotation class POST

annotation class Url

annotation class HeaderMap

annotation class Body
