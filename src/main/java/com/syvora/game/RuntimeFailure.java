/*
 * Turns startup exceptions into a RuntimeFailure carrying a short code, a reason group, a retry
 * hint and an optional HTTP status. Factory methods cover verification, cancellation, HTTP and
 * network cases. classify sorts any other throwable by its type and by errno values found in its
 * cause chain.
 */
package com.syvora.game;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 * Startup failure carrying a compact code, a reason, a retry hint and an
 * optional HTTP status.
 */
final class RuntimeFailure extends IOException {
	final String code;
	final String reason;
	final boolean retryable;
	final int httpStatus;

	RuntimeFailure(
		String code,
		String reason,
		boolean retryable,
		int httpStatus,
		Throwable cause
	) {
		super(code, cause);
		this.code = code;
		this.reason = reason;
		this.retryable = retryable;
		this.httpStatus = httpStatus;
	}

	static RuntimeFailure verification(String code) {
		return new RuntimeFailure(code, "verification_error", false, 0, null);
	}

	static RuntimeFailure cancelled() {
		return new RuntimeFailure("CANCELLED", "cancelled_error", false, 0, null);
	}

	/**
	 * For example, http(503) gives code HTTP_503 with retryable true, while http(404) gives
	 * HTTP_404 with retryable false. Both use the reason server_error.
	 */
	static RuntimeFailure http(int statusCode) {
		boolean retryable = statusCode == 408
			|| statusCode == 429
			|| statusCode == 500
			|| statusCode == 502
			|| statusCode == 503
			|| statusCode == 504;
		return new RuntimeFailure(
			"HTTP_" + statusCode,
			"server_error",
			retryable,
			statusCode,
			null
		);
	}

	static RuntimeFailure network(IOException exception) {
		// An existing RuntimeFailure passes through unchanged, so a failure is never wrapped
		// twice.
		if (exception instanceof RuntimeFailure existing) {
			return existing;
		}
		// The interrupt check comes before the type checks, so an I/O error raised on an
		// interrupted thread reports CANCELLED rather than a network code.
		if (Thread.currentThread().isInterrupted()) {
			return cancelled();
		}
		if (exception instanceof SSLException) {
			return new RuntimeFailure("NETWORK_TLS", "tls_error", false, 0, exception);
		}
		String code = exception instanceof SocketTimeoutException
			? "NETWORK_TIMEOUT"
			: exception instanceof UnknownHostException
				? "NETWORK_DNS"
				: "NETWORK_IO";
		// Timeout, DNS and other I/O failures are marked retryable, unlike TLS failures.
		return new RuntimeFailure(code, "network_error", true, 0, exception);
	}

	static RuntimeFailure classify(Throwable exception) {
		if (exception instanceof RuntimeFailure existing) {
			return existing;
		}
		// The thread's interrupt status also counts, so any exception seen on an interrupted
		// thread becomes CANCELLED.
		if (
			exception instanceof InterruptedException
				|| Thread.currentThread().isInterrupted()
		) {
			return cancelled();
		}
		if (
			exception instanceof JSONException
				|| exception instanceof GeneralSecurityException
				|| exception instanceof IllegalArgumentException
		) {
			return new RuntimeFailure(
				"MANIFEST_INVALID",
				"verification_error",
				false,
				0,
				exception
			);
		}
		// Walks the whole cause chain so that an errno wrapped inside another exception is still
		// found. For example, an IOException whose cause is an ErrnoException with ENOSPC becomes
		// STORAGE_FULL. Other errno values fall through to the checks below.
		for (
			Throwable remaining = exception;
			remaining != null;
			remaining = remaining.getCause()
		) {
			if (remaining instanceof ErrnoException error) {
				if (error.errno == OsConstants.ENOSPC) {
					return new RuntimeFailure(
						"STORAGE_FULL",
						"storage_full_error",
						false,
						0,
						exception
					);
				}
				if (
					error.errno == OsConstants.EACCES
						|| error.errno == OsConstants.EROFS
				) {
					return new RuntimeFailure(
						"STORAGE_PERMISSION",
						"install_error",
						false,
						0,
						exception
					);
				}
			}
		}
		// Reached only when no matching errno was found. Any remaining IOException, including
		// network errors that did not go through network, becomes STORAGE_IO.
		if (exception instanceof IOException || exception instanceof SecurityException) {
			return new RuntimeFailure(
				"STORAGE_IO",
				"install_error",
				false,
				0,
				exception
			);
		}
		// Everything else, such as an unexpected runtime exception, becomes INTERNAL_ERROR and is
		// not retryable.
		return new RuntimeFailure(
			"INTERNAL_ERROR",
			"internal_error",
			false,
			0,
			exception
		);
	}
}
