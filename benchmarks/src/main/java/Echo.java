/**
 * Workload of the Echo suite: prints its arguments.
 */
public class Echo {

    public static void main(String[] args) {
        System.out.println(String.join(" ", args));
    }

}
