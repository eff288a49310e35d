/*
 * A DownloadList that also gives indexed access to MemberInfo elements.
 */
package unnamed;

public interface ElementProvider extends DownloadList
{
    MemberInfo elementAt(final int index);
}
