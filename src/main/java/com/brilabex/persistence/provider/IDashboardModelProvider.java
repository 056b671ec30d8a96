/*
 * Root-entity model provider typed to Dashboard, with no added members.
 */
package com.brilabex.persistence.provider;

import com.brilabex.ux.dashboards.Dashboard;

public interface IDashboardModelProvider extends IRootEntityModelProvider<Dashboard>
{

}
