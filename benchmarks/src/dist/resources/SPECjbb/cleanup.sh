#!/bin/bash
# Removes what a run left in DIR: the property file that prepare.sh wrote.
# Usage: cleanup.sh DIR
rm -f "$1/SPECjbb.props"
