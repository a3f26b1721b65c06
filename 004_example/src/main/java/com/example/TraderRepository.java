/*
 * Spanner repository for Trader entities, keyed by String IDs.
 */
package com.example;

import org.springframework.cloud.gcp.data.spanner.repository.SpannerRepository;

/**
 * Declares no queries of its own; only inherited methods apply.
 */
public interface TraderRepository extends SpannerRepository<Trader, String> {
	
}
