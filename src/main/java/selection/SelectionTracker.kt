package selection

// Made by FileManagerAdapter for each new row; it holds no state of its own.
class SelectionTracker
