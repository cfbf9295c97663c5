/*
 * Publishes one API activity record to RabbitMQ through the RabbitTemplate, using a routing key
 * read from configuration or the built-in default when the property is absent. A failed publish is
 * logged and handed to the log notifier instead of being rethrown, so a broker problem does not
 * turn into an error for the request that produced the record.
 */
package com.lorlanor.security.api.service;

import com.lorlanor.log.notifier.LogNotifier;
import com.lorlanor.security.api.feed.ApiDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApiPublisherService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApiPublisherService.class);

    /**
     * Injected from the api.analytic.routing.key property; the text after the colon is used only
     * when that property is not defined.
     */
    @Value("${api.analytic.routing.key:all_api_analytic-rk}")
    private String apiAnalyticRoutingKey;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private LogNotifier logNotifier;

    public void publishApiDetails(ApiDetails apiDetails) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Going to publish Activity message with routing key [{}]", apiAnalyticRoutingKey);
        }
        // Any Exception from conversion or sending is caught here, so callers such as the
        // authentication filter can invoke this after the response has been produced without
        // wrapping it.
        try {
            rabbitTemplate.convertAndSend(apiAnalyticRoutingKey, apiDetails);
        } catch (Exception e) {
            LOGGER.error(" Exception while publishing on API activity", e);
            logNotifier.send("API Activity RMQ publish", e);
        }
    }
}
