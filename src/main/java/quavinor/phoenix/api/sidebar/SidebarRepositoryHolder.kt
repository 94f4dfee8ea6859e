/*
 * Shares one default-configured SidebarRepository within the module, built on first access.
 */
package quavinor.phoenix.api.sidebar

internal object SidebarRepositoryHolder
{
    val repository = SidebarRepository()
}
