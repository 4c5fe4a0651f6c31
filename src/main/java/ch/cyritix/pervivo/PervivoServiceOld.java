package ch.cyritix.pervivo;

/**
 * The older name of {@link MyService}, which {@link AlarmReceiverOld} still schedules.
 */
public class PervivoServiceOld extends MyService {
}
