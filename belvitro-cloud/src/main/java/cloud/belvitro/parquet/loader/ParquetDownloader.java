/*
 * Contract for copying Parquet data to a local destination, either blocking with a result or
 * through an optional future; AutoCloseable, so implementations can release resources.
 */
package cloud.belvitro.parquet.loader;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

public abstract class ParquetDownloader implements AutoCloseable {

  public abstract boolean download(final String source, final String destination);

  public abstract Optional<Future<Void>> downloadAsynchronous(final String source, final String destination);

  public abstract Optional<Future<Void>> downloadAsynchronous(List<String> sources, String destination);
}
