package com.evtavan.util;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.hibernate.HibernateException;

/**
 * Front servlet filter which intercepts all client queries in order to
 * close the hibernate session used while handling them.
 * Session can be then got with <a href="HibernateUtil.html#currentSession()">HibernateUtil.currentSession()</a>
 * function.
 * Also it finishes hibernate (via {@see HibernateUtil})
 * upon application shutdown
 *
 */
public final class HiberhateSessionFilter implements Filter {

	/** 
	 * Initialises hibernate session facility via {@see HibernateUtil}
	 * Hibernate configuration file is specified via init-parameter 
	 * @param filterConfig
	 * @throws ServletException
	 * @see HibernateUtil
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		// The init parameter is a path relative to the web application root, turned into a file
		// path.
		String configFile = filterConfig.getServletContext().getRealPath(filterConfig.getInitParameter("hibernateConfig"));
        filterConfig.getServletContext().log("trying to configure Hibernate from file " + configFile);
		try {
			HibernateUtil.configure(new File(configFile));
            filterConfig.getServletContext().log("Hibernate configured from file " + configFile);
		} catch(HibernateException he) {
            filterConfig.getServletContext().log("failed configuring Hibernate from file " + configFile, he);
			// Rethrowing makes the container fail filter start-up, so no request is handled
			// without Hibernate configured.
			throw new ServletException(he);
		}
	}

	/** 
	 * Closes the current thread's hibernate session via HibernateUtil when
	 * the control returns from the chain
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 * @see HibernateUtil 
	 */
	public void doFilter(
		ServletRequest request,
		ServletResponse response,
		FilterChain chain)
		throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} finally {
			// Runs whether the chain returns or throws. Closing rolls back uncommitted work, so
			// handlers must commit explicitly. An exception here replaces one thrown by the chain.
			try {
				HibernateUtil.closeSession();
			} catch(HibernateException he) {
				throw new ServletException(he);
			}
		}
	}

	/** 
	 * Frees hibernate session facility
	 * @see HibernateUtil
	 */
	public void destroy() {
		// Closes the shared factory at shutdown; sessions cannot be opened afterwards.
		HibernateUtil.closeAll();
	}

}
