/**
 * Concrete Component that adds nothing to the base state.
 */
public final class Placeholder extends Component {
}
